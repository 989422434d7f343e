/*
 * Holds the settings HandleSocketClient reads when connecting: the server URI and the values it
 * sends as handshake headers. Each setter assigns one field and returns the same object, so calls
 * chain from builder(server). Empty or null strings leave their header out, while force is always
 * sent.
 */
package com.web.socket;

public class RegisterConfig {
    /**
     * 地址
     */
    public String server;
    /**
     * Must be set before connecting, because its name is sent as the auth-type header without a
     * null check.
     */
    public AuthType authType;
    /**
     * 设备ID
     */
    public String deviceId;
    /**
     * 强制注册
     */
    public boolean force;
    /**
     * 客户端id
     */
    public String clientId;
    /**
     * 密码
     */
    public String password;
    /**
     * JWT令牌
     */
    public String jwtToken;

    public static RegisterConfig builder(String server) {
        return new RegisterConfig(server);
    }

    public RegisterConfig(String server) {
        this.server = server;
    }

    public RegisterConfig authType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public RegisterConfig deviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public RegisterConfig force(boolean force) {
        this.force = force;
        return this;
    }

    public RegisterConfig clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public RegisterConfig password(String password) {
        this.password = password;
        return this;
    }

    public RegisterConfig jwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
        return this;
    }

}
