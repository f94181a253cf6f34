package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.ChatPush;

/**
 * 推送: 聊天操作记录。
 */
public class ChatLog {

    /**
     * 操作记录。
     */
    public com.valnerio.sdk.entity.ChatLog log;

    public ChatLog(ChatPush push) {
        this.log = push.log;
    }
}
