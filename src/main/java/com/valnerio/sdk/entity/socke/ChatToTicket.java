package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.ChatPush;

/**
 * 推送: 聊天转工单。
 */
public class ChatToTicket {

    /**
     * 工单Id。
     */
    public int ticketId;

    /**
     * 工单号。
     */
    public int ticketNo;

    /**
     * 工单状态。
     */
    public String ticketStatus;

    /**
     * 工单主题。
     */
    public String ticketSubject;

    public ChatToTicket(ChatPush push) {
        this.ticketId = push.ticketId;
        this.ticketNo = push.ticketNo;
        this.ticketStatus = push.ticketStatus;
        this.ticketSubject = push.ticketSubject;
    }
}
