/*
 * Two-way lookup between a client id and an IP address, and from an IP back to an account.
 */
package com.media.rtc.udp;

public interface AccountMappings {

    String getIP(String clientId);

    String getAccount(String ip);

}
