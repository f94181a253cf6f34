/*
 * Keeps a Cometd-style session alive over a WebSocket for bound Android clients. The flow runs in
 * order: connect() opens the socket with Origin, Referer and User-Agent headers, onOpen sends a
 * /meta/handshake, and the handshake reply stores the clientId, re-subscribes every registered
 * handler, starts a 25 second /meta/connect heartbeat and registers the clientId over HTTP. Each
 * incoming frame is parsed as a JSON array and routed by its first element's channel: meta
 * channels update the subscriptions list, and any other channel goes to the handler registered
 * under that name, either as a handler Message or as an app-local broadcast. On close, the service
 * reconnects up to ten times in a row at once, then retries once after 60 seconds.
 */
package com.valnerio.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiHandler;
import com.valnerio.sdk.base.EweiSetting;
import com.valnerio.sdk.entity.CometdInfo;
import com.valnerio.sdk.entity.CometdRsp;
import com.valnerio.sdk.entity.NameValue;
import com.valnerio.sdk.entity.PushInfo;
import com.valnerio.sdk.entity.SocketMessage;
import com.valnerio.sdk.entity.socke.ChatNewNotice;
import com.valnerio.sdk.http.ConfigHttp;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.AlwaysLog;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.autobahn.WebSocket;
import com.valnerio.sdk.widget.autobahn.WebSocketConnection;
import com.valnerio.sdk.widget.autobahn.WebSocketConnectionHandler;
import com.valnerio.sdk.widget.autobahn.WebSocketException;
import com.valnerio.sdk.widget.autobahn.WebSocketOptions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * WebSocket操作类，底层采用Autobahn.ws
 */
public final class WebSocketService extends Service {
    private static final String TAG = WebSocketService.class.getSimpleName();
    private final Binder binder = new LocalBinder();

    /**
     * ClientId,握手成功后取得
     */
    private volatile static String clientId;
    /**
     * Created on the first connect() and kept afterwards. closeConnection() disconnects it but
     * does not drop the instance, so later connects reuse the same object.
     */
    private WebSocket webSocket;

    /**
     * 路由订阅集合,Key为订阅类型，Value为订阅Handler
     */
    private Map<String, EweiHandler> handlers = new HashMap<>();

    /**
     * 多个订阅集合,防止重复订阅
     */
    private List<String> subscriptions = new ArrayList<>();


    /**
     * 解析后的Cometd响应
     */
    private List<CometdInfo> cometdInfoList;

    private String pushUrls;

    /**
     * 请求Cometd实体类
     */
    private CometdRsp request = new CometdRsp();

    /**
     * 心跳请求实体类
     */
    private CometdRsp heartBeatRsp;

    /**
     * 配置Socket参数
     */
    private WebSocketOptions socketOptions;

    /**
     * 发送心跳请求定时器
     */
    public ScheduledExecutorService executor;


    /**
     * 标记Service（彻底关闭时），避免资源再次被初始化
     */
    private boolean destroyed = false;

    /**
     * 无网络时多次尝试重连
     */
    private boolean reconnectScheduled = false;
    /**
     * Counts immediate reconnects started from onClose. onOpen and reconnectRunnable reset it to
     * 0, and once it reaches 10 onClose posts one delayed retry instead.
     */
    private int reconnectAttempts = 0;


    /**
     * 握手成功标记
     */
    private boolean handshakeDone = false;


    //监听处理接口
    private HandShakeListener handShakeListener;


    /**
     * 最近一次发送的Json
     */
    private static String lastJson;
    /**
     * Server frames are JSON arrays, so every reply is parsed as a list, and onTextMessage reads
     * only element 0.
     */
    private static final TypeToken<List<CometdInfo>> cometdInfoListType = new TypeToken<List<CometdInfo>>() {
    };
    /**
     * Shape of the payload that dispatchPush parses for CHANNEL_PROVIDER handlers.
     */
    private static final Type chatNewNoticeType = new TypeToken<ArrayList<PushInfo<ChatNewNotice>>>() {
    }.getType();

    /**
     * One shared static intent. broadcastMessage overwrites its package and extra before each
     * send.
     */
    private static final Intent receiverIntent = new Intent("com.valnerio.sdk.receiver.EweiReceiver");

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i(TAG, "onBind()");

        pushUrls = EweiSetting.getEweiPushUrls();
        // pushUrls is read only here, so connect() before onBind() connects with a null URL.
        if (handlers == null) {
            handlers = new HashMap<>();
        }
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }
        return binder;
    }

    /**
     * Called after each successful handshake reply, once the clientId, heartbeat and HTTP binding
     * are in place. That includes the handshake after every reconnect.
     */
    public interface HandShakeListener {
        void onHandShakeSuccess();
    }

    /**
     * onBind returns this binder, so in-process clients can cast it and call subscribe, connect
     * and setHandShakeListener on the service directly.
     */
    public class LocalBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    @Override
    public void onDestroy() {
        handlers.clear();
        subscriptions.clear();
        // Set before closeConnection() so that a close callback arriving afterwards finds
        // destroyed true and starts no reconnect. reconnectRunnable checks the same flag.
        destroyed = true;
        lastJson = null;
        handshakeDone = false;
        closeConnection();
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed. Start intents
        // themselves are not used.
        return Service.START_STICKY;
    }


    public void setHandShakeListener(HandShakeListener listener) {
        handShakeListener = listener;
    }

    /**
     * @param subscription 订阅名称
     */
    public void subscribe(String subscription, EweiHandler handler) {
        // The handler is stored even while the service is offline. sendSubscribe then sends only
        // if connected and handshaken; otherwise startHeartBeat sends the subscription after the
        // next handshake reply. Re-registering an existing name swaps the handler and sends the
        // subscribe again.
        if (!TextUtils.isEmpty(subscription) && handler != null) {
            if (handlers.containsKey(subscription)) {
                replaceHandler(subscription, handler);
            } else {
                handlers.put(subscription, handler);
            }
            sendSubscribe(subscription);
        }
    }

    public void unsubscribe(String subscription) {
        // sendUnsubscribe contacts the server only for a name in the subscriptions list while
        // connected. The handler is removed either way, so the name is not re-subscribed after the
        // next handshake.
        if (handlers.containsKey(subscription)) {
            sendUnsubscribe(subscription);
            handlers.remove(subscription);
        }
    }

    private void replaceHandler(String subscription, EweiHandler handler) {
        if (handlers.containsKey(subscription)) {
            handlers.remove(subscription);
            handlers.put(subscription, handler);
        }
    }


    /**
     * 生成Socket配置
     *
     * @return Socket配置
     */
    public WebSocketOptions getSocketOptions() {
        // Built once and cached. The frame and message limits are 1024 * 64 = 65536 bytes each,
        // the connect timeout is 6000 ms, the receive timeout 200 ms and the reconnect interval
        // 5000 ms.
        if (socketOptions == null) {
            socketOptions = new WebSocketOptions();
            socketOptions.setMaxFramePayloadSize(1024 * 64);
            socketOptions.setMaxMessagePayloadSize(1024 * 64);
            socketOptions.setReceiveTextMessagesRaw(false);
            socketOptions.setTcpNoDelay(true);
            socketOptions.setSocketReceiveTimeout(200);
            socketOptions.setSocketConnectTimeout(6000);
            socketOptions.setValidateIncomingUtf8(true);
            socketOptions.setMaskClientFrames(true);
            socketOptions.setReconnectInterval(5000);
        }

        return socketOptions;
    }

    /**
     * 建立WebSocket连接
     */
    public void connect() {
        if (webSocket == null) {
            webSocket = new WebSocketConnection();
        }

        try {
            // Origin and Referer both carry the desk host from EweiDeskInfo.
            List<NameValue> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new NameValue("Origin", EweiDeskInfo.getmHost()));
            nameValuePairs.add(new NameValue("Referer", EweiDeskInfo.getmHost()));
            nameValuePairs.add(new NameValue("User-Agent", Utils.getAndroidSystemInfo(this)));
            // A WebSocketException is only logged here. No retry starts from this method; retries
            // come from onClose.
            webSocket.connect(pushUrls, socketHandler, getSocketOptions(), nameValuePairs);
            LogUtils.i(TAG, "WebSocket connect(): " + pushUrls);
        } catch (WebSocketException e) {
            LogUtils.e(TAG, "WebSocket connect(): " + e.toString());
        }
    }


    private void closeConnection() {
        // Runs first, while clientId still holds the old session id, so the HTTP unbinding uses
        // it.
        unbindClient();
        stopHeartBeat();
        if (webSocket != null && webSocket.isConnected()) {
            clientId = null;
        }
        if (webSocket != null) {
            // Also stops a reconnect that is waiting or under way.
            webSocket.disconnect();
            LogUtils.i(TAG, "disconnect()");
        }
    }

    /**
     * 发送握手
     */
    private void sendHandshake() {

        //设置 request
        if (!webSocket.isConnected()) {
            // Only onOpen calls this method. If the socket is not connected, it connects instead,
            // and the handshake is then sent from the next onOpen.
            connect();
        } else {
            // Cleared so that sendSubscribe and the heartbeat task stay idle until the handshake
            // reply arrives.
            handshakeDone = false;
            // A fresh request drops the clientId and subscription left over from the previous
            // session.
            request = new CometdRsp();
            request.channel = "/meta/handshake";
            // Both ids must be numeric strings, because Integer.parseInt throws
            // NumberFormatException on anything else.
            request.user = new CometdRsp.UserBean(Integer.parseInt(EweiDeskInfo.getUserId()), Integer.parseInt(EweiDeskInfo.getProviderId()));

            lastJson = GsonHelper.getGson().toJson(request);
            // Bayeux messages go out as a JSON array, so the single object is wrapped in brackets.
            webSocket.sendTextMessage("[" + lastJson + "]");
            AlwaysLog.i(TAG, "sentHandshake(): [" + lastJson + "]");
        }
    }

    /**
     * 发送订阅
     *
     * @param subscription 订阅名称
     */
    private void sendSubscribe(String subscription) {
        // Reuses the request built for the handshake and overwrites channel, clientId and
        // subscription. Its user field stays set.
        if (subscription != null && webSocket != null && webSocket.isConnected() && handshakeDone) {

            //设置request
            request.channel = "/meta/subscribe";
            request.clientId = clientId;
            request.subscription = subscription;

            lastJson = GsonHelper.getGson().toJson(request);
            webSocket.sendTextMessage("[" + lastJson + "]");
            AlwaysLog.i(TAG, "sentSubscribe(): [" + lastJson + "]");
            // The name is recorded on send as well as on the /meta/subscribe reply, and the
            // contains check keeps the list free of duplicates.
            if (!subscriptions.contains(subscription)) {
                subscriptions.add(subscription);
            }
        }
    }

    /**
     * 发送去除订阅
     * @param subscription 订阅名称
     */
    private void sendUnsubscribe(String subscription) {
        // Unlike sendSubscribe, this does not require handshakeDone. It sends only for names
        // already in subscriptions.
        if (subscription != null && webSocket != null && webSocket.isConnected()) {
            if (subscriptions.contains(subscription)) {
                //设置 request
                request.channel = "/meta/unsubscribe";
                request.clientId = clientId;
                request.subscription = subscription;

                lastJson = GsonHelper.getGson().toJson(request);
                webSocket.sendTextMessage("[" + lastJson + "]");
                AlwaysLog.i(TAG, "sentUnsubscribe(): [" + lastJson + "]");
                if (subscriptions.contains(subscription)) {
                    subscriptions.remove(subscription);
                }
            }
        }
    }

    /**
     * 发送心跳
     */
    private void sendHeartBeat() {
        // A separate object from request, so the heartbeat carries only channel and clientId. The
        // clientId is refreshed on each call because every handshake issues a new one.
        if (heartBeatRsp == null) {
            heartBeatRsp = new CometdRsp();
            heartBeatRsp.channel = "/meta/connect";
        }
        heartBeatRsp.clientId = clientId;
        lastJson = GsonHelper.getGson().toJson(heartBeatRsp);
        webSocket.sendTextMessage("[" + lastJson + "]");
        AlwaysLog.i(TAG, "sentHeartBeat(): [" + lastJson + "]");
    }

    /**
     * 延迟重连：重置重试计数后重新连接
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the count allows another 10 immediate attempts after the 60 second wait.
            // A service destroyed meanwhile does not connect again.
            if (destroyed) return;
            reconnectAttempts = 0;
            reconnectScheduled = false;
            connect();
        }
    };

    /**
     * 重新订阅并开启心跳包
     * 每25秒与服务器保持通信，告知服务器客户端仍然在线。
     */
    private void startHeartBeat() {

        //重新订阅
        for (Map.Entry<String, EweiHandler> entry : handlers.entrySet()) {
            Log.i(TAG, "onOpen: " + entry.getKey());
            // handshakeDone was set just before this call, so each registered name passes
            // sendSubscribe's check and is sent.
            sendSubscribe(entry.getKey());
        }

        // stopHeartBeat shuts the executor down and nulls it, so the first handshake after a close
        // builds a new single-thread executor here.
        if (executor == null) {
            ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat("websocket-pool-%d").build();
            executor = new ScheduledThreadPoolExecutor(1, factory);//只开一个线程
        }
        // Initial delay 0 sends a heartbeat at once, then 25000 ms after each run finishes. Each
        // run checks handshakeDone and a non-empty clientId first.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (handshakeDone) {
                    if (!TextUtils.isEmpty(clientId)) {
                        sendHeartBeat();
                        LogUtils.i(TAG, "TimerRun().....");
                    }
                }
            }
        }, 0, 25000, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止发送心跳
     */
    private void stopHeartBeat() {
        // shutdownNow cancels the pending fixed-delay task. Nulling the field lets startHeartBeat
        // create a new executor.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * WebSocket的Handler，用于处理各种响应或者状态
     */
    WebSocketConnectionHandler socketHandler = new WebSocketConnectionHandler() {
        @Override
        public void onOpen() {
            LogUtils.i(TAG, "onOpen()");
            // A successful open ends the failure streak. Clearing destroyed allows reconnects
            // again for this connection.
            reconnectAttempts = 0;
            destroyed = false;
            sendHandshake();
            broadcastMessage(SocketMessage.socketInfo("websocket_open"));
        }

        @Override
        public void onClose(int code, String reason) {
            LogUtils.i(TAG, "onClose()");
            // Stops heartbeats and subscribes until a new handshake completes.
            handshakeDone = false;
            broadcastMessage(SocketMessage.socketInfo("websocket_close"));
            stopHeartBeat();

            // With CLOSE_RECONNECT no reconnect is started from here. Only the confirmed subscriptions are
            // forgotten; handlers are kept for re-subscribing after the next handshake.
            if (code == WebSocketConnection.CLOSE_RECONNECT) {
                LogUtils.i(TAG, "重连进行中...");
                subscriptions.clear();

            } else if (!destroyed && reconnectAttempts < 10) {
                // Example: with ten closes in a row and no open in between, reconnectAttempts goes
                // 0 to 9 and each close reconnects at once. The eleventh close falls through to
                // the delayed branch.
                connect();
                reconnectAttempts++;
            } else if (!destroyed && !reconnectScheduled) {
                // Blocks further posts while the 60 second retry is pending. reconnectRunnable
                // clears it when it runs.
                reconnectScheduled = true;
                // Callbacks run on the main looper, which delivers the delayed runnable.
                new Handler(Looper.getMainLooper()).postDelayed(reconnectRunnable, 60000);

            }

        }

        @Override
        public void onTextMessage(String payload) {
            AlwaysLog.i(TAG, "onTextMessage(): " + payload);

            //防下古怪Json，导致的崩溃
            cometdInfoList = null;
            // The list is cleared first, so a frame that fails to parse leaves it null and the
            // method returns, rather than acting on the previous frame's list.
            try {
                cometdInfoList = GsonHelper.getGson().fromJson(payload, cometdInfoListType.getType());
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception: " + e.toString());
            }
            if (cometdInfoList == null) {
                return;
            }

            // Only the first message's channel decides the routing. Any further elements of the
            // array are ignored.
            String channel = cometdInfoList.get(0).channel;
            if (TextUtils.isEmpty(channel)) {
                return;
            }

            switch (channel) {
                case "/meta/handshake":
                    //握手成功,获取ClientId
                    clientId = cometdInfoList.get(0).clientId;
                    // Set before startHeartBeat, because the re-subscribe loop there sends only
                    // when handshakeDone is true.
                    handshakeDone = true;
                    startHeartBeat();
                    // Links the new clientId to the user over HTTP. It is skipped when either
                    // value is empty.
                    bindClient();
                    if (handShakeListener != null) {
                        handShakeListener.onHandShakeSuccess();
                    }
                    break;
                case "/meta/connect":
                    // 接受心跳包
                    if (!cometdInfoList.get(0).successful) {
                        // A failed connect reply tears the session down, unbinding the old
                        // clientId and disconnecting. It then opens a new socket, whose onOpen
                        // sends a new handshake.
                        closeConnection();
                        connect();
                    }
                    break;
                case "/meta/subscribe":
                    //订阅成功
                    if (cometdInfoList.get(0).successful && !subscriptions.contains(cometdInfoList.get(0).subscription)) {
                        subscriptions.add(cometdInfoList.get(0).subscription);
                    }
                    break;
                case "/meta/unsubscribe":
                    //去除订阅
                    if (cometdInfoList.get(0).successful) {
                        subscriptions.remove(cometdInfoList.get(0).subscription);
                    }
                    break;
                default: {

                    // Data channels are matched against the subscription names given to subscribe,
                    // so a handler receives only frames whose channel equals its name exactly.
                    if (handlers == null || !handlers.containsKey(channel))
                        break;

                    EweiHandler handler = handlers.get(channel);

                    if (handler == null || handler.getMessageType() == null)
                        break;


                    switch (handler.getMessageType()) {

                        case CHANNEL_CHAT: //聊天界面
                        case CHANNEL_TICKET: //票据页面
                        {
                            // Chat and ticket handlers receive the raw JSON payload as msg.obj,
                            // with what set to 0.
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = payload;
                            handler.sendMessage(msg);
                            break;
                        }

                        case CHANNEL_PROVIDER:
                            // Provider handlers do not get a Message. The payload is parsed and
                            // sent to the app as a broadcast.
                            dispatchPush(handler.getSocketMessage(), payload);
                            break;

                        default:
                            break;
                    }
                }

            }
            // Every frame that parsed and had a channel triggers another /meta/connect, in
            // addition to the 25 second timer. The early returns above skip it.
            sendHeartBeat();
        }

        @Override
        public void onRawTextMessage(byte[] payload) {
            super.onRawTextMessage(payload);
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
            super.onBinaryMessage(payload);
        }
    };


    /**
     * 派发推送
     */
    @SuppressWarnings("unchecked")
    private void dispatchPush(SocketMessage message, String payload) {
        // The handler's SocketMessage is reused for each push, so the type is cleared first.
        // Otherwise a frame that is not a chat notice would be broadcast with the previous push's
        // type.
        message.setPushType(null);
        if (!TextUtils.isEmpty(payload)) {
            List<PushInfo<ChatNewNotice>> pushInfoList = GsonHelper.getGson().fromJson(payload, chatNewNoticeType);
            if (pushInfoList != null && pushInfoList.size() > 0) {
                ChatNewNotice chatNewNotice = pushInfoList.get(0).data;
                // Only chat_new_notice sets the push type. Any other push carries none, and
                // broadcastMessage() drops it.
                if (!TextUtils.isEmpty(chatNewNotice.type) && Utils.equals(chatNewNotice.type, "chat_new_notice")) {
                    //新消息通知
                    message.setPushType("chat_new_notice");
                    message.setPushInfo(chatNewNotice);
                }
            }
        }

        broadcastMessage(message);
    }

    /**
     * 发送广播给页面
     */
    private void broadcastMessage(SocketMessage message) {
        // Messages without a push type are dropped, so only typed messages reach the receiver.
        if (message != null && !TextUtils.isEmpty(message.getPushType())) {
            // Limits delivery to receivers in this app's own package.
            receiverIntent.setPackage(getPackageName());
            receiverIntent.putExtra("message_to_receiver", message);
            sendBroadcast(receiverIntent);
        }
    }


    /**
     * 解绑用户与ClientId
     */
    private void unbindClient() {
        // Without both a clientId and a user id there is no server-side binding to remove.
        if ( TextUtils.isEmpty(clientId) || TextUtils.isEmpty(EweiDeskInfo.getUserId()))
        {
            return;
        }

        ConfigHttp.getInstance().removeLongConn(clientId,null);
    }

    /**
     * 绑定用户与ClientId
     */
    private void bindClient() {
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(EweiDeskInfo.getUserId())) {
            return;
        }

        // Called only from the handshake reply, so the server sees each new clientId paired with
        // the current user id.
        ConfigHttp.getInstance().createLongConn(clientId,EweiDeskInfo.getUserId(),null);
    }

}
