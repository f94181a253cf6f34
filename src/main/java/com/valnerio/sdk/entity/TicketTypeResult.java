package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 工单类型列表。
 */
public class TicketTypeResult {

    public List<TicketType> ticketTypes;
}
