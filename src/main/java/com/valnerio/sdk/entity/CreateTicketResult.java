package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 创建问题结果。
 */
public class CreateTicketResult implements Serializable {

    /**
     * Id。
     */
    public int ticketId;
}
