/*
 * Holds one upload token string in its qiniu_token field.
 */
package com.valnerio.sdk.entity;

/**
 * 七牛上传 Token。
 */
public class QiniuToken {

    public String qiniu_token;
}
