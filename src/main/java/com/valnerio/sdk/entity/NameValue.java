/*
 * Serializable name/value pair of strings; the no-argument constructor leaves both fields null.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 名称/值。
 */
public class NameValue implements Serializable {

    public String name;

    public String value;

    public NameValue() {
    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
