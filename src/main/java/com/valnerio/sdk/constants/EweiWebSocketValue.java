package com.valnerio.sdk.constants;

/**
 * Kind of a push message (SocketMessage.getMessageType). Sent inside a Serializable extra.
 */
public enum EweiWebSocketValue {
    /** 令牌错误等 */
    CHANNEL_ERROR,
    /** 对话推送 */
    CHANNEL_CHAT,
    /** 工单推送 */
    CHANNEL_TICKET,
    /** 云客服推送 */
    CHANNEL_PROVIDER,
    /** 连接打开/关闭 */
    SOCKET_INFO
}
