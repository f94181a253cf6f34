/*
 * Base receiver for SDK socket broadcasts: onReceive accepts only intents with the
 * EWEI_RECEIVER_INTENT action, reads the SocketMessage extra and routes it by message type to
 * overridable hooks. Subclasses are registered with the filter from getIntentFilter and override
 * the hooks they need. Each hook only logs unless it is overridden.
 */
package com.valnerio.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.valnerio.sdk.entity.SocketMessage;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.entity.socke.ChatNewNotice;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.Utils;

public abstract class EweiReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = EweiReceiver.class.getSimpleName();
    public final static String EWEI_RECEIVER_INTENT = "com.valnerio.sdk.receiver.EweiReceiver";

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(EWEI_RECEIVER_INTENT);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !Utils.equals(intent.getAction(), EWEI_RECEIVER_INTENT)) {
            return;
        }

        SocketMessage message = (SocketMessage) intent.getSerializableExtra("message_to_receiver");
        dispatchMessage(message);
    }

    private void dispatchMessage(SocketMessage message) {
        // A message without a push type is dropped before its message type is inspected.
        if (message == null || TextUtils.isEmpty(message.getPushType())) {
            return;
        }

        switch (message.getMessageType()) {
            case CHANNEL_ERROR:
                // String.valueOf turns a null push info into the text "null" rather than passing
                // null.
                onTokenMessage(String.valueOf(message.getPushInfo()));
                break;
            case SOCKET_INFO:
                // Any push type other than "websocket_open" is reported as a close.
                if (Utils.equals(message.getPushType(), "websocket_open")) {
                    onSocketOpenMessage();
                } else {
                    onSocketCloseMessage();
                }
                break;
            case CHANNEL_PROVIDER:
                handleChatPush(message);
                break;
        }
    }

    private void handleChatPush(SocketMessage message) {
        // Only "chat_new_notice" is handled, and other provider pushes are ignored; its push info
        // is cast to ChatNewNotice and skipped if null.
        switch (message.getPushType()) {
            case "chat_new_notice":
                ChatNewNotice chatNewNotice = (ChatNewNotice) message.getPushInfo();
                if (chatNewNotice != null) {
                    onChatNotice(message.getMessageKey(), message.getPushType(), chatNewNotice.chatId, chatNewNotice.user);
                }
                break;
        }
    }

    /**
     * The default hooks just log the event; override them to act on it.
     */
    public void onChatNotice(String messageKey, String pushType, Integer chatId, User user) {
        LogUtils.i(LOG_TAG, "onChatNotice——messageKey=" + messageKey + ",pushType=" + pushType + ",chatId=" + chatId + ",user=" + GsonHelper.toJson(user));
    }

    public void onTokenMessage(String messageInfo) {
        LogUtils.i(LOG_TAG, "onTokenMessage——messageInfo=" + messageInfo);
    }

    public void onSocketOpenMessage() {
        LogUtils.i(LOG_TAG, "onSocketOpenMessage——");
    }

    public void onSocketCloseMessage() {
        LogUtils.i(LOG_TAG, "onSocketCloseMessage——");
    }
}
