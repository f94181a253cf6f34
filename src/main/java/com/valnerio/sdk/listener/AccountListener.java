package com.valnerio.sdk.listener;

/**
 * 用户登录回调
 */
public interface AccountListener {

    /**
     * @param success true once the user token is stored, false on any failure
     */
    void onSuccess(boolean success);
}
