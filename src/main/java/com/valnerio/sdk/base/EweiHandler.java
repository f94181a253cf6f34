/*
 * An Android Handler tied to one socket subscription. Its SocketMessage selects the channel, chat
 * or ticket, and supplies the message key passed to every callback. Each incoming message's obj is
 * read as a JSON list of push envelopes, and only the first element's data is used. The type
 * string inside that data picks which ChatInterface or TicketInterface method receives a wrapped
 * event. Callbacks are attached after construction through the fluent add methods; without the
 * matching one, pushes for that channel are dropped.
 */
package com.valnerio.sdk.base;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valnerio.sdk.constants.EweiWebSocketValue;
import com.valnerio.sdk.entity.ChatPush;
import com.valnerio.sdk.entity.PushInfo;
import com.valnerio.sdk.entity.PushTicket;
import com.valnerio.sdk.entity.SocketMessage;
import com.valnerio.sdk.entity.socke.ChatClose;
import com.valnerio.sdk.entity.socke.ChatLog;
import com.valnerio.sdk.entity.socke.ChatMessage;
import com.valnerio.sdk.entity.socke.ChatToTicket;
import com.valnerio.sdk.entity.socke.ChatTransfer;
import com.valnerio.sdk.entity.socke.TicketCommentPush;
import com.valnerio.sdk.entity.socke.TicketLogPush;
import com.valnerio.sdk.listener.ChatInterface;
import com.valnerio.sdk.listener.TicketInterface;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.Utils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public final class EweiHandler extends Handler{

    /**
     * May be null; getMessageType then returns CHANNEL_ERROR, which handleMessage ignores, so
     * getMessageKey is only reached with a non-null message.
     */
    private SocketMessage socketMessage;

    public EweiHandler(SocketMessage socketMessage) {
        this.socketMessage = socketMessage;
    }

    /**
     * 获取信息类型
     */
    public EweiWebSocketValue getMessageType() {
        return socketMessage != null ? socketMessage.getMessageType() : EweiWebSocketValue.CHANNEL_ERROR;
    }

    /**
     * 聊天界面
     */
    private ChatInterface          chatInterface;
    /**
     * 工单界面
     */
    private TicketInterface        ticketInterface;

    public EweiHandler addChatInterface(ChatInterface callback) {
        chatInterface = callback;
        return this;
    }

    public EweiHandler addTicketInterface(TicketInterface callback) {
        ticketInterface = callback;
        return this;
    }

    public SocketMessage getSocketMessage() {
        return this.socketMessage;
    }

    /**
     * Gson needs these TypeTokens to keep the generic element types; built once and shared by
     * every handler instance.
     */
    private static final java.lang.reflect.Type chatPushType   = new TypeToken<ArrayList<PushInfo<ChatPush>>>() {}.getType();
    private static final java.lang.reflect.Type ticketPushType = new TypeToken<ArrayList<PushInfo<PushTicket>>>() {}.getType();

    @Override
    public final void handleMessage(Message msg) {
        LogUtils.i("doPush", "msg: " + msg.toString());
        // msg.obj must be non-null; its string form is the JSON payload.
        String json = msg.obj.toString();
        // No default branch, so CHANNEL_ERROR and any other channel type are silently ignored.
        switch (getMessageType()) {
            case CHANNEL_CHAT:
                handleChatMessage(json);
                break;
            case CHANNEL_TICKET:
                handleTicketMessage(json);
                break;
        }
    }

    /**
     * 处理工单推送
     *
     * @param json
     */
    private void handleTicketMessage(String json) {
        // Checked before parsing so no JSON work is done when no ticket listener is attached.
        if (ticketInterface == null) return;
        if (!TextUtils.isEmpty(json)) {
            List<PushInfo<PushTicket>> list = GsonHelper.getGson().fromJson(json, ticketPushType);
            if (list != null && list.size() > 0) {
                // Only the first envelope is used; any further elements in the same push are
                // discarded.
                PushTicket pushTicket = list.get(0).data;
                if(!TextUtils.isEmpty(pushTicket.type)) {
                    switch (pushTicket.type) {
                        /** 工单评论 */
                        case "ticket_comment":
                            // Comment pushes are forwarded only when getOpen is true.
                            if (pushTicket.getOpen()) {
                                ticketInterface.onTicketComment(socketMessage.getMessageKey(),
                                        "ticket_comment", new TicketCommentPush(pushTicket));
                            }
                            break;
                        /** 更新流程 和  流转或转移 */
                        case "ticket_change":
                        // Both types reach onTicketChange under the single event name
                        // "ticket_change", with the affected ticket ids.
                        case "ticket_operation":
                            ticketInterface.onTicketChange(socketMessage.getMessageKey(), "ticket_change", pushTicket.ticketIds);
                            break;
                        /** 流水通知 */
                        case "ticket_log":
                            ticketInterface.onTicketLog(socketMessage.getMessageKey(), "ticket_log", new TicketLogPush(pushTicket));
                            break;
                    }
                }
            }
        }
    }

    /**
     * 处理聊天推送
     *
     * @param json
     */
    private void handleChatMessage(String json) {
        if (chatInterface == null) return;
        if (!TextUtils.isEmpty(json)) {
            List<PushInfo<ChatPush>> list = GsonHelper.getGson().fromJson(json, chatPushType);
            if (list != null && list.size() > 0) {
                ChatPush chatPush = list.get(0).data;
                if(!TextUtils.isEmpty(chatPush.type)) {
                    switch (chatPush.type) {
                        /** 聊天内容 */
                        case "webchat_message":
                            // A "webchat_message" push splits by its log. If log.type is "log" and
                            // operate is non-empty, it goes to onChatLog as "webchat_log".
                            // Otherwise it goes to onChatMessage only when the log is public. For
                            // example, type "log" with an empty operate falls to the public check,
                            // and a non-public log is dropped.
                            if (chatPush.log != null
                                    && !TextUtils.isEmpty(chatPush.log.type)
                                    && Utils.equals(chatPush.log.type, "log")
                                    && !TextUtils.isEmpty(chatPush.log.operate)) {
                                /** 聊天记录 */
                                chatInterface.onChatLog(socketMessage.getMessageKey(), "webchat_log", new ChatLog(chatPush));
                            } else if (chatPush.log != null && chatPush.log.isPublic()) {
                                chatInterface.onChatMessage(socketMessage.getMessageKey(), "webchat_message", new ChatMessage(chatPush));
                            }
                            break;
                        /** 关闭聊天 */
                        case "close_chat":
                            // Each remaining type maps to one callback, with the type string
                            // reused as the event name.
                            chatInterface.onChatClose(socketMessage.getMessageKey(), "close_chat", new ChatClose(chatPush));
                            break;
                        /** 聊天转移或转接 */
                        case "chat_transfer":
                            chatInterface.onChatTransfer(socketMessage.getMessageKey(), "chat_transfer", new ChatTransfer(chatPush));
                            break;

                        /** 聊天转成工单 */
                        case "chat_to_ticket":
                            chatInterface.onChatToTicket(socketMessage.getMessageKey(), "chat_to_ticket", new ChatToTicket(chatPush));
                            break;
                    }
                }
            }
        }
    }
}
