package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 工单类型。
 */
public class TicketType implements Serializable {

    /**
     * Id (-1 stands for "none").
     */
    public Integer id;

    /**
     * 名称。
     */
    public String name;
}
