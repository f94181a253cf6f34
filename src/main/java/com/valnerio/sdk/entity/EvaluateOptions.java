package com.valnerio.sdk.entity;

/**
 * 评价选项。
 */
public class EvaluateOptions {

    /**
     * 名称。
     */
    public String name;

    /**
     * 默认值。
     */
    public String defaultValue;
}
