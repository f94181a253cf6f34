/*
 * A singleton that binds the WebSocketService through the application context and manages chat and
 * ticket channel subscriptions. Once the service connects, it calls connect, registers a handshake
 * listener that subscribes the provider channel, and flushes subscriptions queued while unbound.
 * The add methods build channel paths from the provider id and a chat or ticket id. They subscribe
 * right away when the service is bound and queue the path otherwise. stopWebSocket clears the
 * queue, unbinds and drops the service reference. The context and provider id come from
 * EweiDeskInfo.
 */
package com.valnerio.sdk.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valnerio.sdk.entity.SocketMessage;
import com.valnerio.sdk.listener.ChatInterface;
import com.valnerio.sdk.listener.TicketInterface;
import com.valnerio.sdk.service.WebSocketService;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class EweiWebSocket {
    private static final    EweiWebSocket   INSTANCE       = new EweiWebSocket();
    private static final    String          TAG            =
            EweiWebSocket.class.getSimpleName();
    /**
     * Null means no bound service; isRunning reports exactly this, and subscribe queues while it
     * is null.
     */
    private static          WebSocketService         webSocketService;
    /**
     * Set by startWebSocket and cleared by the first provider subscription, so later handshakes on
     * the same binding do not subscribe the provider channel again.
     */
    private                 boolean         subscribePending;
    /**
     * Chat and ticket subscriptions added while the service was not bound; made once it connects.
     */
    private final           Map<String, EweiHandler> pendingSubscriptions = new LinkedHashMap<>();

    public static EweiWebSocket getInstance() {
        return INSTANCE;
    }

    private EweiWebSocket() { }

    public void stopWebSocket() {
        // Unbinding is skipped when there is no context, but the service reference is dropped
        // either way. A binding that has not connected yet is released too.
        pendingSubscriptions.clear();
        if (EweiDeskInfo.getContext() != null) {
            try {
                // unbindService throws when this connection is not bound; the exception is caught
                // and logged so the reference below is still cleared.
                EweiDeskInfo.getContext().getApplicationContext().unbindService(serviceConnection);
            } catch (Exception e) {
                LogUtils.i(TAG, e.toString());
            }
        }
        webSocketService = null;
    }

    public void startWebSocket() {
        if(EweiDeskInfo.getContext() == null) {
            LogUtils.e(TAG, "start Ewei-WebSocket is error");
            return;
        }
        // An existing binding is released before rebinding, because the same ServiceConnection
        // object is reused for the new bind.
        if (webSocketService != null) {
            EweiDeskInfo.getContext().getApplicationContext().unbindService(serviceConnection);
        }
        // Re-armed so that the new binding subscribes the provider channel after its handshake.
        subscribePending = true;
        bindWebSocketService();
    }

    public boolean isRunning() {
        return webSocketService != null;
    }

    private void bindWebSocketService() {
        Intent intent = new Intent(EweiDeskInfo.getContext(), WebSocketService.class);
        // The context is often a screen (BaseActivity sets it); the binding must outlive that screen.
        EweiDeskInfo.getContext().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            webSocketService = ((WebSocketService.LocalBinder) service).getService();
            webSocketService.connect();
            webSocketService.setHandShakeListener(new WebSocketService.HandShakeListener() {
                @Override
                public void onHandShakeSuccess() {
                    subscribeProvider();
                }
            });
            // Queued subscriptions are sent in the order they were added, as LinkedHashMap keeps
            // insertion order, and the queue is then emptied.
            for (Map.Entry<String, EweiHandler> entry : pendingSubscriptions.entrySet()) {
                webSocketService.subscribe(entry.getKey(), entry.getValue());
            }
            pendingSubscriptions.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    private void subscribeProvider() {
        // Subscribes only with a known provider id, a bound service and the pending flag set; the
        // id comes from the in-memory provider info.
        if(TextUtils.isEmpty(EweiDeskInfo.getProviderId()) || webSocketService == null || !subscribePending) return;
        subscribePending = false;
        // With provider id "7" this gives "/provider/7".
        String subscription = "/provider/{providerId}".replace("{providerId}",EweiDeskInfo.getProviderId());
        webSocketService.subscribe(subscription, new EweiHandler(SocketMessage.providerMessage("ewei_provider_subscribe_key")));
    }

    public void addChatSubscribe(@NonNull String chatId, @NonNull String messageKey, ChatInterface callback) {
        // The provider key is reserved for the provider channel, so chat subscriptions using it
        // are refused.
        if(Utils.equals(messageKey, "ewei_provider_subscribe_key")) return;
        if (webSocketService == null) {
            // bindService connects asynchronously, so the service is still null on this call and
            // the subscription waits in pendingSubscriptions.
            startWebSocket();
        }
        // The bind has already started here, even if an empty id then stops the subscription.
        if(TextUtils.isEmpty(chatId) || TextUtils.isEmpty(EweiDeskInfo.getProviderId())) return;
        // With provider "7" and chat "abc" this gives "/provider/7/chat/abc".
        String subscription = String.format("/provider/%1$s/chat/%2$s", EweiDeskInfo.getProviderId(), chatId);
        subscribe(subscription, new EweiHandler(SocketMessage.chatMessage(messageKey)).addChatInterface(callback));
    }

    public void removeChatSubscribe(@NonNull String chatId) {
        if(TextUtils.isEmpty(chatId) || TextUtils.isEmpty(EweiDeskInfo.getProviderId())) return;
        String subscription = String.format("/provider/%1$s/chat/%2$s", EweiDeskInfo.getProviderId(), chatId);
        unsubscribe(subscription);
    }

    public void addTicketSubscribe(@NonNull String ticketId, @NonNull String messageKey, TicketInterface callback) {
        if(Utils.equals(messageKey, "ewei_provider_subscribe_key")) return;
        if (webSocketService == null) {
            startWebSocket();
        }
        if(TextUtils.isEmpty(ticketId) || TextUtils.isEmpty(EweiDeskInfo.getProviderId())) return;
        // With provider "7" and ticket "12" this gives "/provider/7/ticket/12".
        String subscription = String.format("/provider/%1$s/ticket/%2$s", EweiDeskInfo.getProviderId(), ticketId);
        subscribe(subscription, new EweiHandler(SocketMessage.ticketMessage(messageKey)).addTicketInterface(callback));
    }

    public void removeTicketSubscribe(@NonNull String ticketId) {
        if(TextUtils.isEmpty(ticketId) || TextUtils.isEmpty(EweiDeskInfo.getProviderId())) return;
        String subscription = String.format("/provider/%1$s/ticket/%2$s", EweiDeskInfo.getProviderId(), ticketId);
        unsubscribe(subscription);
    }

    private void subscribe(String subscription, EweiHandler handler) {
        if (webSocketService == null) {
            // The queue is keyed by path, so queuing the same path twice keeps only the latest
            // handler.
            pendingSubscriptions.put(subscription, handler);
        } else {
            webSocketService.subscribe(subscription, handler);
        }
    }

    private void unsubscribe(String subscription) {
        // Dropping the path from the queue first keeps a subscription removed before connecting
        // from being flushed later.
        pendingSubscriptions.remove(subscription);
        if (webSocketService != null) {
            webSocketService.unsubscribe(subscription);
        }
    }
}
