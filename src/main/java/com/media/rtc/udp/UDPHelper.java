/*
 * Carries request/response messages over one UDP socket. init binds the socket on the configured
 * port and starts a ReadThread, which passes each received datagram to message(). Outgoing
 * datagrams are posted to a HandlerThread, so they leave the caller's thread in posting order.
 * emit addresses a request by turning a clientId into an IP. A request with an ack gets a UUID id
 * and a pending entry in responseMap, which is cleared by whichever comes first, the matching
 * response or its timer. Incoming requests go to emitters registered by method name through on().
 */
package com.media.rtc.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.ReceiveMessage;
import com.web.socket.message.models.Response;
import com.web.socket.utils.ListenerUtils;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPHelper {

    private final String TAG = UDPHelper.class.getSimpleName();
    private final HandlerThread handlerThread;
    /**
     * Runs only the Runnables posted by send, one at a time on the single udp-webrtc-thread.
     */
    private final Handler handler;
    private DatagramSocket serverSocket;
    /**
     * Maps a method name to its emitter. Registering the same name again replaces the earlier one.
     */
    private final Hashtable<String, Emitter> methodMap = new Hashtable<>();
    /**
     * Maps a request id to its pending Response. Hashtable.remove is synchronized, so the reply
     * and the timer cannot both take the same entry.
     */
    private final Hashtable<String, Response> responseMap = new Hashtable<>();
    private ReadThread readThread;
    public UDPConfig udpConfig;

    /**
     * Holder class: the shared UDPHelper is created when instance() first touches it.
     */
    public static class Instance {
        private static final UDPHelper instance = new UDPHelper();

        private Instance() {
        }
    }

    public static UDPHelper instance() {
        return Instance.instance;
    }

    public UDPHelper() {
        handlerThread = new HandlerThread("udp-webrtc-thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                return false;
            }
        });
    }

    /**
     * Encodes with the platform default charset. Returns null when the host name can't be
     * resolved, and the caller's catch then handles the failed send.
     */
    private DatagramPacket datagramPacket(String ip, int port, String json) {
        byte[] bytes = json.getBytes();
        DatagramPacket packet = null;
        try {
            InetAddress address = InetAddress.getByName(ip);
            packet = new DatagramPacket(bytes, bytes.length, address, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * Reads udpConfig.port and serverSocket when the Runnable runs, not when it is posted. Any
     * exception, such as one from a closed socket, is caught and printed.
     */
    private void send(String ip, String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.e(TAG,"UDP Send: "+ip + ":" + udpConfig.port);
                    DatagramPacket packet = datagramPacket(ip, udpConfig.port, data);
                    serverSocket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each pending request gets its own Timer. When it fires, the request is answered with a
     * time-out return if no reply has removed the entry yet. For example, 3 entries already
     * pending give (3 * 0.1 + 10.0) * 1000 = 10300 ms. The size is read before this request's
     * entry is added.
     */
    public class HandleTimeOut extends Timer {
        public HandleTimeOut(String id, Emitter.Ack ack) {
            schedule(new TimerTask() {
                @Override
                public void run() {
                    Response response = responseMap.remove(id);
                    if (response != null) {
                        response.timer.cancel();
                        response.ack.call(new com.web.socket.message.models.Message(id, MessageUtils.createReturn(MessageConstant.RETURN_CPDE_TIME_OUT, "超时无回应！")));
                    }
                }
                // 10 s base timeout plus 100 ms per pending response
            }, (int) ((responseMap.size() * 0.1 + 10.0) * 1000));
            // Added after scheduling, which holds because the delay is at least 10 s.
            responseMap.put(id, new Response(this, ack));
        }
    }

    /**
     * Without a config or mappings, nothing is sent and the ack is never called. Without an ack
     * the id is null, so the receiver's Accept sends no reply.
     */
    private void send(String method, String clientId, String data, Emitter.Ack ack) {
        if (udpConfig == null || udpConfig.accountMappings == null) {
            LoggerUtils.e(TAG, "没有配置账号端口映射回调！");
        } else {
            String ip = udpConfig.accountMappings.getIP(clientId);
            String id = ack != null ? UUID.randomUUID().toString() : null;
            // With an ack and no socket, the ack is answered at once with the not-connected
            // return.
            if (ack != null && serverSocket == null) {
                ack.call(new com.web.socket.message.models.Message(id, MessageUtils.createReturn(MessageConstant.RETURN_CPDE_NOT_CONNECTED, "未初始化!")));
                return;
            }
            // the pending ack is registered before the request goes out, so an answer at once finds it
            if (ack != null) {
                new HandleTimeOut(id, ack);
            }
            send(ip, MessageUtils.createRequest(id, method, clientId, data));
        }
    }

    public void emit(String method, String clientId, String data) {
        send(method, clientId, data, null);
    }

    public void emit(String method, String clientId, String data, Emitter.Ack ack) {
        send(method, clientId, data, ack);
    }

    /**
     * Bytes past packet.getLength() are left over from earlier, longer datagrams, so only the
     * first getLength() bytes are decoded. A missing or non-numeric type throws JSONException,
     * which is logged. Types other than request and response are ignored.
     */
    private void message(DatagramPacket packet) {
        try {
            String data = new String(packet.getData(), 0, packet.getLength());
            LoggerUtils.e(TAG, "message: " + data);
            JSONObject jsonObject = new JSONObject(data);
            ReceiveMessage receiveMessage = new ReceiveMessage();
            if (jsonObject.has("id")) {
                receiveMessage.id = jsonObject.getString("id");
            }
            receiveMessage.type = jsonObject.getInt("type");
            if (jsonObject.has("data")) {
                receiveMessage.data = jsonObject.getString("data");
            }
            if (MessageConstant.MESSAGE_TYPE_REQUEST == receiveMessage.type) {
                String method = jsonObject.getString("method");
                Emitter.Listener listener = ListenerUtils.getListener(Emitter.Listener.class, method, methodMap);
                // The request is dropped with no reply, so the sender's timer produces its
                // time-out.
                if (listener == null) {
                    LoggerUtils.e(TAG, "消息处理错误，没有订阅【" + method + "】");
                    return;
                }
                // the ReadThread reuses packet for the next datagram, so a later reply needs the address now
                String address = packet.getAddress().getHostAddress();
                // The reply goes back to the sender's address on the configured port. The Accept
                // may be called later from any thread, because send only posts the reply.
                Emitter.Accept accept = new Emitter.Accept() {
                    @Override
                    public void call(String data) {
                        if (serverSocket == null || serverSocket.isClosed()) {
                            LoggerUtils.e(TAG, "未初始化!");
                        } else {
                            if (!StringUtils.isEmpty(receiveMessage.id)) {
                                send(address, MessageUtils.createResponse(receiveMessage.id, data));
                            }
                        }
                    }
                };
                // The listener runs on the ReadThread, so the next datagram is not read until it
                // returns.
                listener.call(new com.web.socket.message.models.Message(receiveMessage.id, receiveMessage.data), accept);
            } else if (MessageConstant.MESSAGE_TYPE_RESPONSE == receiveMessage.type) {
                // Removing the entry before cancelling the timer means a late or duplicate
                // response finds nothing and is logged as dropped.
                Response response = responseMap.remove(receiveMessage.id);
                if (response == null) {
                    LoggerUtils.e(TAG, "消息丢弃，没有接收返回【" + receiveMessage.id + "】");
                    return;
                }
                response.timer.cancel();
                response.ack.call(new com.web.socket.message.models.Message(receiveMessage.id, receiveMessage.data));
            }
        } catch (JSONException e) {
            LoggerUtils.e(TAG, "消息处理错误！" + new String(packet.getData()), e);
        }
    }

    /**
     * Receives into one 10240-byte buffer. Java's DatagramSocket discards the part of a longer
     * datagram that does not fit.
     */
    public class ReadThread extends Thread {
        private boolean running = true;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            super.run();
            byte[] data = new byte[1024 * 10];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            while (running && serverSocket != null) {
                try {
                    // setData resets the packet length to the full buffer, because receive shrinks
                    // it to the last datagram's size.
                    packet.setData(data);
                    serverSocket.receive(packet);
                    message(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                }
            }
        }
    }

    /**
     * The config is stored before the null check, so a null config also makes later sends log that
     * the mapping is missing. The steps run in order: the old socket is closed, its reader is
     * joined, then the new socket is bound.
     */
    public void init(UDPConfig udpConfig) {
        this.udpConfig = udpConfig;
        if (udpConfig == null) {
            LoggerUtils.e(TAG, "配置参数错误！");
            return;
        }
        if (serverSocket != null) {
            close();
        }
        try {
            // A stopped ReadThread frees its port, and can't close the new socket, only once it has ended.
            if (readThread != null && readThread != Thread.currentThread()) readThread.join();
            serverSocket = new DatagramSocket(udpConfig.port);
            serverSocket.setBroadcast(true);
            readThread = new ReadThread();
            readThread.start();
        } catch (Exception e) {
            // A failed bind leaves serverSocket null, so sends with an ack report not connected.
            close();
            e.printStackTrace();
        }
    }

    /**
     * Closing the socket unblocks the reader's receive, which throws and ends its loop. Entries
     * still in responseMap are not cleared, so their timers later deliver time-outs.
     */
    public void close() {
        if (readThread != null) {
            readThread.setRunning(false);
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        serverSocket = null;
    }

    /**
     * A later call with the same method name replaces the earlier emitter.
     */
    public void on(String method, Emitter emitter) {
        methodMap.put(method, emitter);
    }
}
