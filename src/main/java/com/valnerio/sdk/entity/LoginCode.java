/*
 * Holds a single login code string.
 */
package com.valnerio.sdk.entity;

/**
 * 登录码。
 */
public class LoginCode {

    public String code;
}
