package com.valnerio.sdk.entity;

/**
 * OEM 配置。
 */
public class OEMConfig {

    /**
     * 是否开启。
     */
    public boolean open;

    /**
     * Logo。
     */
    public Attachment photo;
}
