package com.media.rtc.example;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;
import com.web.socket.message.MessageConstant;

/**
 * The README's example, as an app would use the SDK: logs in as bob or alice and prints each
 * P2P state. bob answers the call that comes; alice calls bob and hangs up 2 s after bob's media
 * arrives. Each is done after the hang-up and release().
 */
public class P2PExample {
    public volatile boolean done;
    private final String me;

    public P2PExample(String me) {
        this.me = me;
    }

    public void start(Context context, String server) {
        MediaSDK.init(context);
        MediaSDK.addRegisterListener((code, message) -> {
            System.out.println(me + ": register " + code + " " + message);
            if (code == MessageConstant.RETURN_CPDE_SUCCESS && me.equals("alice")) {
                try {
                    MediaSDK.p2p().call("bob");
                } catch (Exception e) {
                    System.out.println(me + ": " + e.getMessage());
                }
            }
        });
        MediaSDK.p2p().addListener(state -> {
            System.out.println(me + ": " + state);
            if (state instanceof P2PState.Offer) {
                MediaSDK.p2p().answer();
            } else if (state instanceof P2PState.RemoteMedia && me.equals("alice")) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    System.out.println(me + ": hang up");
                    MediaSDK.p2p().hangUp();
                    finish();
                }, 2000);
            } else if (state instanceof P2PState.HangUp) {
                finish();
            }
        });
        MediaSDK.register(RegisterConfig.builder(server).authType(AuthType.PASSWORD).clientId(me).password("secret"));
    }

    private void finish() {
        MediaSDK.p2p().release();
        System.out.println(me + ": released");
        done = true;
    }
}
