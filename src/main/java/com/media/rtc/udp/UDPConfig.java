/*
 * Fluent settings for UDPHelper. The port is both bound locally by init and used as the
 * destination port of every datagram sent. clientId and the account mappings are set by chained
 * calls.
 */
package com.media.rtc.udp;

public class UDPConfig {

    public int port;
    public String  clientId;
    public AccountMappings accountMappings;

    public static UDPConfig builder(int port){
        return new UDPConfig(port);
    }

    public UDPConfig(int port) {
        this.port = port;
    }


    public UDPConfig clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public UDPConfig AccountMappings(AccountMappings accountMappings) {
        this.accountMappings = accountMappings;
        return this;
    }
}
