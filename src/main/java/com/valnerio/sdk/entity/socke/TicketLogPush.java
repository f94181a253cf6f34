package com.valnerio.sdk.entity.socke;

import com.valnerio.sdk.entity.PushTicket;

/**
 * 推送: 工单流水。
 */
public class TicketLogPush {

    /**
     * 工单Id。
     */
    public Integer[] ticketIds;

    public TicketLogPush(PushTicket push) {
        this.ticketIds = push.ticketIds;
    }
}
