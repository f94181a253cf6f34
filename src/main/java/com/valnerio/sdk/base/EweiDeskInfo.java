/*
 * Keeps the SDK's shared state in static fields: context, host, token, user, provider, form and
 * channel configs, upload token and last chat id. Most getters fill an empty field on first use
 * from a SharedPreferences-backed store, and the matching setters update the field and write the
 * new value through. Every persisted access goes through getmSharedPrefs, so setContext, or the
 * overload that takes a context, must run before any of them. setmHost adds a scheme when missing
 * and resets BaseService after storing the host. The last chat id is stored per user id, so it
 * depends on getUser.
 */
package com.valnerio.sdk.base;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.valnerio.sdk.entity.ChannelResult;
import com.valnerio.sdk.entity.FormResult;
import com.valnerio.sdk.entity.OEMConfig;
import com.valnerio.sdk.entity.ProviderInfo;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.utility.ChatMessageBox;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.SharedPreferencesUtils;

public final class EweiDeskInfo {

    /**
     * Needed before any preference access, because the no-argument getmSharedPrefs dereferences
     * it; calling a persisted getter before setContext throws NullPointerException.
     */
    private static Context       context;
    private static ChannelResult sdkConfig; // sdk配置信息
    private static FormResult    ticketFormResult; // 工单字段配置信息
    private static User          user;// 用户基本信息
    private static ProviderInfo  providerInfo; // 云客服信息
    private static String        host;// 云客服 Host 地址
    private static String        token; // 请求验证 Token
    private static SharedPreferencesUtils sharedPrefs;

    /**
     * Boxed so that null can mean "not set yet"; isDebug and getmUseCache map null to their
     * defaults.
     */
    private static Boolean useCache;
    private static Boolean debug;// 是否开发调试模式
    private static String  qiniuToken; //七牛文件上传token
    private static OEMConfig oemConfig; // oem logo 配置
    private static String  chatId; // 上一次聊天记录chatid

    /**
     * 获取sdk上下文
     */
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        EweiDeskInfo.context = context;
    }

    /**
     * 是否开启调试模式
     */
    public static boolean isDebug() {
        return debug == null ? false : debug;
    }

    public static void setIsDebug(boolean isDebug) {
        debug = isDebug;
    }

    /**
     * 获取 WebService Host
     */
    public static String getmHost() {
        // An empty field triggers a read of "provider_domain"; if nothing was stored, the empty
        // string comes back and the store is read again on the next call.
        if (TextUtils.isEmpty(host)) {
            host = (String) getmSharedPrefs().getParam("provider_domain", "");
        }
        return host;
    }

    /**
     * 设置 WebService Host, 缺少协议时补上 http://
     *
     * @param baseUrl
     */
    public static void setmHost(String baseUrl) {
        if(TextUtils.isEmpty(baseUrl)) {
            return;
        }
        if (!baseUrl.contains("http://") && !baseUrl.contains("https://")) {
            baseUrl = "http://" + baseUrl;
        }
        host = baseUrl;
        // The host is stored before BaseService is reset, so whatever the reset triggers reads the
        // new value from both the field and the preferences.
        getmSharedPrefs().setParam("provider_domain", baseUrl);
        BaseService.resetRetrofit();
    }

    /**
     * Whichever overload runs first creates the single store; later calls return that instance
     * whatever context they pass. This overload wraps the application context, while the other one
     * keeps the given context as it is.
     */
    public static SharedPreferencesUtils getmSharedPrefs() {
        if (sharedPrefs == null) {
            sharedPrefs = new SharedPreferencesUtils(context.getApplicationContext(), "EWEI_SDK_SPU");
        }
        return sharedPrefs;
    }

    public static SharedPreferencesUtils getmSharedPrefs(Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = new SharedPreferencesUtils(context, "EWEI_SDK_SPU");
        }
        return sharedPrefs;
    }

    public static Boolean getmUseCache() {
        if (useCache == null) {
            // Defaults to true when nothing is stored.
            useCache = (Boolean) getmSharedPrefs().getParam("ewei_config_cache", true);
        }
        return useCache == null ? true : useCache;
    }

    public static void setmUseCache(Boolean useCacheEnable) {
        useCache = useCacheEnable;
        getmSharedPrefs().setParam("ewei_config_cache", useCacheEnable);
    }

    public static ChannelResult getSdkConfig() {
        if (sdkConfig == null) {
            sdkConfig = getmSharedPrefs().getObject("ewei_config_info", ChannelResult.class);
        }
        return sdkConfig;
    }

    public static void setSdkConfig(ChannelResult sdkConfig) {
        EweiDeskInfo.sdkConfig = sdkConfig;
        getmSharedPrefs().setParam("ewei_config_info", sdkConfig);
    }

    public static FormResult getTicketFormResult() {
        if (ticketFormResult == null) {
            ticketFormResult = getmSharedPrefs().getObject("ewei_ticket_form", FormResult.class);
        }
        return ticketFormResult;
    }

    public static void setTicketFormResult(FormResult formResult) {
        ticketFormResult = formResult;
        getmSharedPrefs().setParam("ewei_ticket_form", formResult);
    }

    /**
     * 设置验证 Token
     */
    public static void setmToken(String userToken) {
        token = userToken;
        getmSharedPrefs().setParam("user_token", userToken);
    }

    /**
     * 获取验证 Token
     */
    public static String getmToken() {
        if (TextUtils.isEmpty(token)) {
            token = (String) getmSharedPrefs().getParam("user_token", "");
        }
        return token;
    }

    /**
     * 获取用户信息
     */
    public static User getUser() {
        if (user == null) {
            user = getmSharedPrefs().getObject("user_info", User.class);
        }
        return user;
    }

    /**
     * 设置用户信息
     *
     * @param user
     */
    public static void setUser(User user) {
        // Also registers the user with the ChatMessageBox user cache before persisting it under
        // "user_info".
        EweiDeskInfo.user = user;
        ChatMessageBox.getInstance().addUserCache(user);
        getmSharedPrefs().setObject("user_info", user);
    }

    public static ProviderInfo getProviderInfo() {
        if (providerInfo == null) {
            providerInfo = getmSharedPrefs().getObject("provider_info", ProviderInfo.class);
        }
        return providerInfo;
    }

    public static void setProviderInfo(ProviderInfo info) {
        providerInfo = info;
        getmSharedPrefs().setParam("provider_info", info);
    }

    public static String getUserId() {
        return getUser() != null ? getUser().getIdString() : "";
    }

    /**
     * Reads only the in-memory field, unlike getUserId which goes through getUser, so it returns
     * "" until getProviderInfo or setProviderInfo has filled providerInfo.
     */
    public static String getProviderId() {
        return providerInfo != null ? providerInfo.getIdString() : "";
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static String getQiniuToken() {
        if(TextUtils.isEmpty(qiniuToken)) {
            // Uses toString on the stored value instead of a cast; an empty store gives "".
            qiniuToken = getmSharedPrefs().getParam("qiniu_token", "").toString();
        }
        return qiniuToken;
    }

    public static void setQiniuToken(String qiniu) {
        // An empty token is ignored, so the previously stored one stays in effect.
        if(TextUtils.isEmpty(qiniu)) {
            return;
        }
        qiniuToken = qiniu;
        getmSharedPrefs().setParam("qiniu_token", qiniu);
    }

    /**
     * Held in memory only; it is not persisted and is null after a process restart until set
     * again.
     */
    public static OEMConfig getOemConfig() {
        return oemConfig;
    }

    public static void setOemConfig(OEMConfig oemConfig) {
        EweiDeskInfo.oemConfig = oemConfig;
    }

    public static String getOemPhoto() {
        // A URL is returned only when the config is present, open is true and a photo exists;
        // otherwise null.
        if(oemConfig != null && oemConfig.open && oemConfig.photo != null) {
            return oemConfig.photo.contentUrl;
        }
        return null;
    }

    public static String getTicketFormUid() {
        return getTicketFormResult() != null ? getTicketFormResult().getFormUid() : "";
    }

    // 获取上一次的聊天id
    public static String getmChatId() {
        if(TextUtils.isEmpty(chatId)) {
            // The key ends with the current user id, so user "42" reads "chat_info_chatid42", and
            // with no user the key is the bare prefix.
            chatId = (String) getmSharedPrefs().getParam("chat_info_chatid" + getUserId(), "");
        }
        LogUtils.i("mChatId", "key:" + "chat_info_chatid" + getUserId() + ",getmChatId:" + chatId);
        return chatId;
    }

    // 设置聊天记录chatId到本地
    public static void setmChatId(String id) {
        LogUtils.i("mChatId", "key:" + "chat_info_chatid" + getUserId() + ",setmChatId:" + id);
        chatId = id;
        // Written under the same per-user key that getmChatId reads, so the user must be set
        // before this call for the value to be found later.
        getmSharedPrefs().setParam("chat_info_chatid" + getUserId(), id);
    }
}
