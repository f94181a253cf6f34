package com.valnerio.sdk.entity;

/**
 * 推送信息(cometd 数组元素)。
 */
public class PushInfo<T> {

    /**
     * 推送数据。
     */
    public T data;
}
