package com.web.socket.message;

/**
 * Message types and return codes. The return codes stay below 1000, apart from the WebSocket
 * close codes that reach the same onRegister.
 */
public class MessageConstant {

    public static final int MESSAGE_TYPE_REQUEST = 1;
    public static final int MESSAGE_TYPE_RESPONSE = 2;

    public static final int RETURN_CPDE_SUCCESS = 200;
    public static final int RETURN_CPDE_NON_EXIST = 404;
    public static final int RETURN_CPDE_TIME_OUT = 408;
    public static final int RETURN_CODE_BUSY = 486;
    public static final int RETURN_CPDE_SYSTEM = 500;
    public static final int RETURN_CPDE_NOT_CONNECTED = 503;
}
