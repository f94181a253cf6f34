package com.valnerio.sdk.entity;

/**
 * 请求验证 Token。
 */
public class Token {

    public String token;
}
