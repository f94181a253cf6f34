/*
 * One result page of ticket log entries, held as TicketComment items, with an empty flag.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 工单日志。
 *
 */
public class TicketPublicLogResult implements Serializable {

    /**
     * Fixed serialVersionUID for serialized results.
     */
    private static final long serialVersionUID = 4498625813303599740L;

    /**
     * 分页。
     */
    public boolean empty;

    /**
     * 日志列表。
     */
    public List<TicketComment> list;

}
