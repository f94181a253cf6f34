package com.valnerio.sdk.entity;

/**
 * 工单推送。
 */
public class PushTicket {

    /**
     * 推送类型: "ticket_comment", "ticket_change", "ticket_operation", "ticket_log"。
     */
    public String type;

    /**
     * 工单Id。
     */
    public Integer[] ticketIds;

    /**
     * 评论Id。
     */
    public Integer ticketCommentId;

    /**
     * 评论是否公开。
     */
    public Boolean open;

    /**
     * An absent open flag counts as not public.
     */
    public boolean getOpen() {
        return open != null && open;
    }
}
