package com.valnerio.sdk.entity;

/**
 * 推送服务应答。
 */
public class CometdInfo {

    /**
     * 推送通道。
     */
    public String channel;

    /**
     * 客户端编号。
     */
    public String clientId;

    /**
     * 订阅通道。
     */
    public String subscription;

    /**
     * 是否成功。
     */
    public boolean successful;
}
