package com.valnerio.sdk.entity;

/**
 * 工单回复扩展信息。
 */
public class TicketExtra {

    public String title;

    public String subTitle;

    public String url;
}
