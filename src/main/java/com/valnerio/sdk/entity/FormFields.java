package com.valnerio.sdk.entity;

/**
 * 表单字段。
 */
public class FormFields {

    /**
     * Id。
     */
    public Integer id;

    /**
     * 排列序号。
     */
    public Integer orderKey;

    /**
     * 字段名(系统字段 key)。
     */
    public String fieldName;

    /**
     * 显示名称。
     */
    public String showName;

    /**
     * 提示语。
     */
    public String tip;

    /**
     * 是否必填。
     */
    public boolean required;

    /**
     * 自定义字段。
     */
    public CustomField customField;
}
