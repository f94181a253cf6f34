package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.User;

import java.io.Serializable;

/**
 * 推送: 新聊天通知。
 */
public class ChatNewNotice implements Serializable {

    /**
     * 推送类型("chat_new_notice")。
     */
    public String type;

    /**
     * 聊天Id。
     */
    public Integer chatId;

    /**
     * 用户。
     */
    public User user;
}
