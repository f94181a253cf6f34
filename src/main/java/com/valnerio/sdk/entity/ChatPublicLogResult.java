package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 聊天记录。
 */
public class ChatPublicLogResult {

    /**
     * 分页。
     */
    public boolean empty;

    /**
     * 记录列表。
     */
    public List<ChatLogMessage> list;
}
