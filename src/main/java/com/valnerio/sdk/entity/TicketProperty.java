package com.valnerio.sdk.entity;

/**
 * 提交工单表单行。
 */
public class TicketProperty {

    /**
     * 名称。
     */
    public String name;

    /**
     * 提示语。
     */
    public String notes;

    /**
     * 是否必填。
     */
    public boolean required;

    /**
     * 系统字段 key。
     */
    public String systemFieldKey;

    /**
     * 显示内容。
     */
    public String content;

    /**
     * 值(String, NameValue, TicketType, ServiceCatalog ...)。
     */
    public Object value;

    /**
     * 自定义字段。
     */
    public CustomField customField;
}
