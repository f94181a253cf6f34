/*
 * Public setup entry points. Each one rejects a null context or an empty URL with
 * IllegalArgumentException, writes the values into EweiDeskInfo, then runs
 * EweiConfig.initEweiConfig. Setup works either with initialize alone, or with setBaseContext and
 * setBaseUrl followed by initEweiConfig.
 */
package com.valnerio.sdk.base;

import android.content.Context;
import android.text.TextUtils;

public final class EweiSdkInitializer {

    private static final String TAG = EweiSdkInitializer.class.getSimpleName();

    /**
     * 初始化sdk
     *
     * @param context 上下文 不能为null
     * @param baseUrl 云客服地址
     */
    public static void initialize(Context context, String baseUrl) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        if(TextUtils.isEmpty(baseUrl)) {
            throw new IllegalArgumentException("baseUrl can not be null");
        }
        // The context must be set before the host, because setmHost writes through the preference
        // store that is built from the context.
        EweiDeskInfo.setContext(context);
        EweiDeskInfo.setmHost(baseUrl);
        EweiConfig.initEweiConfig();
    }

    /**
     * 设置baseUrl
     * @param baseUrl
     */
    public static void setBaseUrl(String baseUrl) {
        if(TextUtils.isEmpty(baseUrl)) {
            throw new IllegalArgumentException("baseUrl can not be null");
        }
        EweiDeskInfo.setmHost(baseUrl);
    }

    /**
     * 设置sdk上下文
     */
    public static void setBaseContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        EweiDeskInfo.setContext(context);
    }

    /**
     * 先调用setBaseUrl 或　调用initialize(Context context, String baseUrl)
     * 再调用初始化配置
     */
    public static void initEweiConfig() {
        // getmHost falls back to the stored "provider_domain", so a host saved in an earlier run
        // passes this check without setBaseUrl; reading it needs the context already set.
        if(TextUtils.isEmpty(EweiDeskInfo.getmHost())){
            throw new IllegalArgumentException("baseUrl can not be null");
        }

        if(EweiDeskInfo.getContext() == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        EweiConfig.initEweiConfig();
    }

    /**
     * 开启调试模式
     *
     * @param isDebug
     */
    public static void enableDebug(boolean isDebug) {
        EweiDeskInfo.setIsDebug(isDebug);
    }

}
