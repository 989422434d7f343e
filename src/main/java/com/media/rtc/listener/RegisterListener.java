package com.media.rtc.listener;

public interface RegisterListener {
    /**
     * 注册结果：MessageConstant 返回码，或 WebSocket 关闭码和原因
     */
    void onRegister(int code, String message);
}
