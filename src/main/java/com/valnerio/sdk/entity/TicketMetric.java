/*
 * Ticket metric: an int id, a planned solve time kept as a string, and an Sla.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 问题日志类
 */
public class TicketMetric implements Serializable{
    public int id;

    public String planSolvedAt;

    public Sla sla;
}
