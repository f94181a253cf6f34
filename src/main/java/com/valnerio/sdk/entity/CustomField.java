package com.valnerio.sdk.entity;

/**
 * 自定义字段。
 */
public class CustomField {

    /**
     * Id。
     */
    public Integer id;

    /**
     * 标题。
     */
    public String title;

    /**
     * 字段类型(CommonValue.CUSTOMFIELD_TYPE_*)。
     */
    public String type;

    /**
     * 值。
     */
    public String value;

    /**
     * 提示语。
     */
    public String notes;

    /**
     * 校验正则, null when there is no check.
     */
    public String regexpForValidation;

    /**
     * 选项: JSON text (a name/value list, or a cascade tree).
     */
    public String customFieldOptions;

    /**
     * 默认值。
     */
    public String defaultValue;
}
