/*
 * Static entry point of the SDK. init wires the register events and each call type (P2P, group,
 * room, door, UDP) to the shared socket client, and should run before register so those handlers
 * exist when the socket connects. register opens the socket connection with the given config,
 * optionally also setting up UDP. The remaining methods hand back the shared singletons for each
 * call type and the capturer.
 */
package com.media.rtc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.door.DoorCall;
import com.media.rtc.media.group.GroupCall;
import com.media.rtc.media.p2p.P2PCall;
import com.media.rtc.media.room.RoomCall;
import com.media.rtc.media.udp.UDPCall;
import com.media.rtc.udp.UDPConfig;
import com.media.rtc.udp.UDPHelper;
import com.media.rtc.webrtc.capturer.HandleCMCapturer;
import com.web.socket.HandleSocketClient;
import com.web.socket.RegisterConfig;

public class MediaSDK {

    public static void init(Context context) {
        HandleRegister.instance().init();
        P2PCall.instance().init(context);
        GroupCall.instance().init(context);
        RoomCall.instance().init(context);
        DoorCall.instance().init(context);
        UDPCall.instance().init(context);
    }

    /**
     * <p>
     * description: WebSocket login
     */
    public static void register(@NonNull RegisterConfig registerConfig) {
        HandleSocketClient.instance().connection(registerConfig);
    }

    /**
     * <p>
     * description: WebSocket login plus UDP setup
     */
    public static void register(@NonNull RegisterConfig registerConfig, @NonNull UDPConfig udpConfig) {
        HandleSocketClient.instance().connection(registerConfig);
        UDPHelper.instance().init(udpConfig);
    }

    /**
     * Listeners receive a success status on each socket connection and the close code and reason
     * on each close, on the UI thread.
     */
    public static void addRegisterListener(@NonNull RegisterListener registerListener) {
        HandleRegister.instance().addListener(registerListener);
    }

    public static void removeRegisterListener(@NonNull RegisterListener registerListener) {
        HandleRegister.instance().removeListener(registerListener);
    }

    public static P2PCall p2p() {
        return P2PCall.instance();
    }

    public static GroupCall group() {
        return GroupCall.instance();
    }

    public static RoomCall room() {
        return RoomCall.instance();
    }

    public static DoorCall door() {
        return DoorCall.instance();
    }

    public static UDPCall udp() {
        return UDPCall.instance();
    }

    public static HandleCMCapturer capturer() {
        return HandleCMCapturer.instance();
    }
}
