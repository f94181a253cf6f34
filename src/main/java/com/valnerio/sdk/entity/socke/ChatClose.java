package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.ChatPush;

/**
 * 推送: 聊天关闭。
 */
public class ChatClose {

    public int chatId;

    /**
     * 关闭方式。
     */
    public String closeAction;

    public String reason;

    public ChatClose(ChatPush push) {
        this.chatId = push.chatId;
        this.closeAction = push.closeAction;
        this.reason = push.reason;
    }
}
