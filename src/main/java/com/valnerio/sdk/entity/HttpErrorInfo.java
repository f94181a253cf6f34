package com.valnerio.sdk.entity;

/**
 * 请求错误信息。
 */
public class HttpErrorInfo {

    /**
     * 错误码("permission_denied", "business_error", token codes, or the HTTP status).
     */
    public String error;

    /**
     * 错误描述(shown to the user).
     */
    public String error_description;
}
