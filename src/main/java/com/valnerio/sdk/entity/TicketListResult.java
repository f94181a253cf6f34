package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 工单列表。
 */
public class TicketListResult {

    /**
     * 分页。
     */
    public boolean empty;

    /**
     * 工单列表。
     */
    public List<Ticket> list;
}
