package com.valnerio.sdk.listener;

import com.valnerio.sdk.entity.socke.TicketCommentPush;
import com.valnerio.sdk.entity.socke.TicketLogPush;

/**
 * 工单推送监听. messageKey is the key the ticket subscription was made with, type the push type.
 */
public interface TicketInterface {

    /**
     * 工单更新 (流程更新、流转或转移)
     */
    void onTicketChange(String messageKey, String type, Integer[] ticketIds);

    /**
     * 工单公开评论
     */
    void onTicketComment(String messageKey, String type, TicketCommentPush push);

    /**
     * 工单流水
     */
    void onTicketLog(String messageKey, String type, TicketLogPush push);
}
