package com.web.socket;

/**
 * 登录方式，name 作为请求头 auth-type 发送
 */
public enum AuthType {
    /**
     * 客户端id + 密码
     */
    PASSWORD("password"),
    /**
     * JWT令牌
     */
    JWT("jwt"),
    /**
     * 设备ID
     */
    DEVICE("device");

    public final String name;

    AuthType(String name) {
        this.name = name;
    }
}
