/*
 * One service catalog node. The parent field links to another ServiceCatalog, and the bottom flag
 * marks the lowest level.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 服务目录。
 *
 */
public class ServiceCatalog implements Serializable {

    /**
     * Fixed serialVersionUID, so stored or sent instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 8319866359275213779L;

    /**
     * Id。
     */
    public Integer id;

    /**
     * 名称。
     */
    public String name;

    /**
     * 全名称。
     */
    public String fullname;

    /**
     * 上级。
     */
    public ServiceCatalog parent;

    /**
     * 是否底层目录。
     */
    public boolean bottom;


    /**
     * The creation time is kept as a raw string.
     */
    public String createdAt;

    /**
     * 服务台。
     */
    public ServiceDesk serviceDesk;


}
