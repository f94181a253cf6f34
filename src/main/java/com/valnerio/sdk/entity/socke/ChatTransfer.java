package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.ChatPush;

/**
 * 推送: 聊天转接。
 */
public class ChatTransfer {

    /**
     * 原客服Id。
     */
    public int transferFromEngineerId;

    /**
     * 转接到客服Id。
     */
    public int transferToEngineerId;

    public String nickName;

    public String reason;

    public ChatTransfer(ChatPush push) {
        this.transferFromEngineerId = push.transferFromEngineerId;
        this.transferToEngineerId = push.transferToEngineerId;
        this.nickName = push.nickName;
        this.reason = push.reason;
    }
}
