package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.ChatLog;
import com.valnerio.sdk.entity.ChatPush;

/**
 * 推送: 实时聊天消息。
 */
public class ChatMessage {

    /**
     * 消息。
     */
    public ChatLog log;

    public ChatMessage(ChatPush push) {
        this.log = push.log;
    }
}
