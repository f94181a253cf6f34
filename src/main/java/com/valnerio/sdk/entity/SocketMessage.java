/*
 * Push message that is only built through static factories, one for each channel kind. The private
 * constructor fixes messageType and messageKey, and neither field has a setter. pushType and
 * pushInfo can be set later. socketInfo and errorMessage leave the key null, and errorMessage
 * stores the description as pushInfo.
 */
package com.valnerio.sdk.entity;

import com.valnerio.sdk.constants.EweiWebSocketValue;

import java.io.Serializable;

/**
 * 推送消息。
 *
 * Travels as the Serializable extra "message_to_receiver", so pushInfo must be Serializable too.
 */
public class SocketMessage implements Serializable {

    /**
     * 通道类型。
     */
    private EweiWebSocketValue messageType;

    /**
     * 订阅标识(chatId、ticketId 或 provider key)。
     */
    private String messageKey;

    /**
     * 推送类型。
     */
    private String pushType;

    /**
     * 推送内容。
     */
    private Serializable pushInfo;

    /**
     * Private, so every message gets its type from one of the factories below.
     */
    private SocketMessage(EweiWebSocketValue messageType, String messageKey) {
        this.messageType = messageType;
        this.messageKey = messageKey;
    }

    /**
     * 租户通道。
     */
    public static SocketMessage providerMessage(String key) {
        // pushType and pushInfo stay null until the setters fill them.
        return new SocketMessage(EweiWebSocketValue.CHANNEL_PROVIDER, key);
    }

    /**
     * 聊天通道。
     */
    public static SocketMessage chatMessage(String key) {
        return new SocketMessage(EweiWebSocketValue.CHANNEL_CHAT, key);
    }

    /**
     * 工单通道。
     */
    public static SocketMessage ticketMessage(String key) {
        return new SocketMessage(EweiWebSocketValue.CHANNEL_TICKET, key);
    }

    /**
     * 连接状态("websocket_open" / "websocket_close")。
     */
    public static SocketMessage socketInfo(String pushType) {
        // Connection status has no subscription key; only pushType tells open from close.
        SocketMessage message = new SocketMessage(EweiWebSocketValue.SOCKET_INFO, null);
        message.pushType = pushType;
        return message;
    }

    /**
     * Token 错误: pushType is the error code, pushInfo its description.
     */
    public static SocketMessage errorMessage(String errorCode, String description) {
        SocketMessage message = new SocketMessage(EweiWebSocketValue.CHANNEL_ERROR, null);
        message.pushType = errorCode;
        // A String is Serializable, so the description fits pushInfo without wrapping.
        message.pushInfo = description;
        return message;
    }

    public EweiWebSocketValue getMessageType() {
        return messageType;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getPushType() {
        return pushType;
    }

    /**
     * Setters let a channel message receive its push type and content after it is created.
     */
    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public Serializable getPushInfo() {
        return pushInfo;
    }

    public void setPushInfo(Serializable pushInfo) {
        this.pushInfo = pushInfo;
    }
}
