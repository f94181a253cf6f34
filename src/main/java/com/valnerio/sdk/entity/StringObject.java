/*
 * A list row pairing a title with an object of any type.
 */
package com.valnerio.sdk.entity;

/**
 * 列表行: 标题和对象。
 */
public class StringObject {

    public String title;

    public Object obj;

    public StringObject(String title, Object obj) {
        this.title = title;
        this.obj = obj;
    }
}
