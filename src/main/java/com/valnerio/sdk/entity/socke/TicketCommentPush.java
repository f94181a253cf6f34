package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.PushTicket;

/**
 * 推送: 工单评论。
 */
public class TicketCommentPush {

    /**
     * 评论Id。
     */
    public Integer ticketCommentId;

    public TicketCommentPush(PushTicket push) {
        this.ticketCommentId = push.ticketCommentId;
    }
}
