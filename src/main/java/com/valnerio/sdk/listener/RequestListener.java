package com.valnerio.sdk.listener;

import com.valnerio.sdk.entity.HttpErrorInfo;

/**
 * 网络请求回调, called on the main thread.
 */
public interface RequestListener<T> {

    /**
     * @param data  解析后的数据 (null for requests without a result)
     * @param fresh true = fresh answer from the server, false = copy from the local cache
     */
    void onSuccess(T data, boolean fresh);

    /**
     * @param error 错误信息 (error code and error_description)
     */
    void onFailure(HttpErrorInfo error);
}
