/*
 * Static setup and login flow for the SDK. initEweiConfig needs the context in EweiDeskInfo. It
 * fetches the SDK configuration with the app key and secret, marks the SDK initialized and then
 * loads the ticket form named in that configuration. initUserAccount turns one account string into
 * login parameters, trades them for a login code, then the code for a token, then the token for
 * user, provider and OEM settings. Key and secret come from setEweiKey or else manifest meta-data,
 * and are cached after the first read.
 */
package com.valnerio.sdk.base;

import android.text.TextUtils;

import com.valnerio.sdk.entity.ChannelResult;
import com.valnerio.sdk.entity.FormResult;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.LoginCode;
import com.valnerio.sdk.entity.ProviderInfo;
import com.valnerio.sdk.entity.Token;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.http.ConfigHttp;
import com.valnerio.sdk.http.UserHttp;
import com.valnerio.sdk.listener.AccountListener;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 初始化配置
 */
public class EweiConfig {
    private static final String TAG = EweiConfig.class.getSimpleName();

    /**
     * Null until the first successful configuration load; failures never set it, so isInitializer
     * reports false until then.
     */
    private static Boolean initialized;

    /** Set as the user and provider of the current login arrive. */
    private static boolean userLoaded, providerLoaded;

    /** 保存appKey */
    private static String appKey;
    /** 保存appSecret */
    private static String appSecret;


    /**
     * 初始化 Ewei SDK　必须执行此方式
     */
    public static void initEweiConfig(){
        //初始化数据
        if (EweiDeskInfo.getContext() == null) {// 没有设置上下文，会导致一系列的问题。
            // Thrown before any request is made; BaseActivity.onCreate is one place that sets this
            // context.
            throw new IllegalArgumentException(" initializer context can not be null");
        }
        // getAppkey and getAppSecret run before the request starts, so a missing key or secret
        // throws here synchronously rather than reaching onFailure.
        ConfigHttp.getInstance().getSdkConfig(getAppkey(), getAppSecret(), new RequestListener<ChannelResult>() {
            @Override
            public void onSuccess(ChannelResult sdkConfig, boolean fresh) {
                // A response without a config body is ignored, leaving the SDK uninitialized.
                if (sdkConfig != null && sdkConfig.config != null) {
                    initialized = true;
                    EweiDeskInfo.setSdkConfig(sdkConfig);
                    // The ticket form can only load after the config arrives, because its uid
                    // comes from that config.
                    if(!TextUtils.isEmpty(sdkConfig.config.ticketFormUid)){
                        loadTicketForm(sdkConfig.config.ticketFormUid);
                    }
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                // The failure is only logged and the request is not retried.
                LogUtils.error(TAG, errorInfo);
            }
        });
    }

    /**
     * 初始化工单模板
     * @param formUid
     */
    private static void loadTicketForm(String formUid){
        ConfigHttp.getInstance().getFormByUid(formUid, new RequestListener<FormResult>() {
            @Override
            public void onSuccess(FormResult formResult, boolean fresh) {
                if (formResult != null) {
                    // 设置表单信息
                    EweiDeskInfo.setTicketFormResult(formResult);
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                LogUtils.e(TAG,"ewei getTicketFormInfo-->" + GsonHelper.getGson().toJson(errorInfo));
            }
        });
    }

    /**
     * true：表示初始化成功；false，表示初始化失败。
     * @return
     */
    public static Boolean isInitializer() {
        // Maps the unset null state to false.
        return initialized == null ? false : initialized;
    }

    /** 设置 appkey和appSecret，未设置时从manifest 的meta-data 中读取 */
    public static void setEweiKey(String key,String secret) {
        // These take precedence when non-empty; an empty key or secret still falls back to
        // meta-data, because the getters test for emptiness.
        EweiConfig.appKey = key;
        EweiConfig.appSecret = secret;
    }

    /**
     * 初始化
     * 邮箱、手机、自定义参数，最少要传1中值
     * @param userAccount userType
     * @param accountListener
     */
    public static void initUserAccount(String userAccount,final AccountListener accountListener){
        if(TextUtils.isEmpty(userAccount)){
            // An empty or null account throws at once instead of reaching the listener.
            throw new RuntimeException("userAccount is null");
        }
        Map account = new HashMap();
        // Email is tested first, then mobile; an account that neither Utils.isEmail nor
        // Utils.isMobileNO accepts is sent as user_external_id.
        if(Utils.isEmail(userAccount)){
            account.put("user_email", userAccount);
        }else if(Utils.isMobileNO(userAccount)){
            account.put("user_phone", userAccount);
        }else{
            account.put("user_external_id", userAccount);
        }
        loginUser(account,accountListener);
    }

    /**
     * 第一步
     * 获取用户登录code
     * @param params
     * @param accountListener
     */
    private static void loginUser(Map<String, Object> params,final AccountListener accountListener) {

        // Step one exchanges the account for a login code. A response without a code is a failure.
        ConfigHttp.getInstance().requestLoginCode(params, getAppkey(),getAppSecret(), new RequestListener<LoginCode>() {
            @Override
            public void onSuccess(LoginCode loginCode, boolean fresh) {
                if (loginCode != null && !TextUtils.isEmpty(loginCode.code)) {
                    // The code goes on to the token request, and the listener hears about success
                    // only from loadToken.
                    loadToken(loginCode,accountListener);
                } else if (accountListener != null) {
                    accountListener.onSuccess(false);//用户信息加载失败
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                LogUtils.e(TAG,"ewei initUserInfo-->" + GsonHelper.getGson().toJson(errorInfo));
                if (accountListener != null){
                    accountListener.onSuccess(false);//用户信息加载失败
                }
            }
        });
    }

    /**
     * 第二部
     * 获取token
     * @param code
     */
    private static void loadToken(LoginCode code,final AccountListener accountListener) {
        // Only the code and the secret are sent here; the app key is not.
        ConfigHttp.getInstance().getUserToken(code.code, getAppSecret(), new RequestListener<Token>() {

            @Override
            public void onSuccess(Token token, boolean fresh) {
                if (token != null) {
                    // The token is stored first. The three requests below start without waiting
                    // for each other, and the listener reports success before user or provider
                    // info has loaded. The web socket starts once both user and provider are in.
                    EweiDeskInfo.setmToken(token.token);
                    // Reset so flags left by an earlier login cannot start the socket before this
                    // login's user and provider arrive.
                    userLoaded = providerLoaded = false;
                    loadUserInfo();//加载用户信息
                    loadProviderInfo();//加载服务商配置信息
                    //加载其他配置信息
                    ConfigHttp.getInstance().requestOemConfig();
                    if (accountListener != null){
                        // True means a token was stored, not that user or provider info has
                        // loaded.
                        accountListener.onSuccess(true);//用户信息加载成功
                    }
                }else{
                    if (accountListener != null){
                        accountListener.onSuccess(false);//用户信息加载失败
                    }
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                LogUtils.error(TAG,"ewei getTokenInfo-->" + GsonHelper.getGson().toJson(errorInfo));
                if (accountListener != null){
                    accountListener.onSuccess(false);//用户信息加载失败
                }
            }
        });
    }

    /** 加载服务商配置 */
    private static void loadProviderInfo() {
        ConfigHttp.getInstance().getProviderInfo(new RequestListener<ProviderInfo>(){

            @Override
            public void onSuccess(ProviderInfo info, boolean fresh) {
                if (info != null) {
                    EweiDeskInfo.setProviderInfo(info);
                    // Set before startWebSocket so the check there sees this half.
                    providerLoaded = true;
                    startWebSocket();
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                LogUtils.e(TAG,"ewei getProviderInfo-->" + GsonHelper.getGson().toJson(errorInfo));
            }

        });
    }

    /**
     * 启动websocket服务器: the handshake sends the user and provider ids, so it waits for both.
     */
    private static void startWebSocket() {
        // Whichever of the user or provider responses arrives second starts the socket; if either
        // request fails, the socket does not start for this login.
        if (userLoaded && providerLoaded) {
            EweiWebSocket.getInstance().startWebSocket();
        }
    }

    /** 加载用户信息 */
    private static void loadUserInfo() {
        UserHttp.getInstance().getUserInfo(new RequestListener<User>(){

            @Override
            public void onSuccess(User user, boolean fresh) {
                if (user != null){
                    EweiDeskInfo.setUser(user);
                    // Pairs with providerLoaded in the same way.
                    userLoaded = true;
                    startWebSocket();
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                LogUtils.e(TAG,"ewei getUserInfo-->" + GsonHelper.getGson().toJson(errorInfo));
            }

        });
    }

    /** 获取appKey，未设置时从meta-data 中读取 */
    public static String getAppkey() {
        // A key set through setEweiKey wins; otherwise the meta-data value is stored in appKey, so
        // the manifest is read only until a non-empty value is found.
        if (!TextUtils.isEmpty(EweiConfig.appKey)) {
            return EweiConfig.appKey;
        }

        EweiConfig.appKey = Utils.getMetaData(EweiDeskInfo.getContext(), "EWEI_APPKEY");
        if (TextUtils.isEmpty(EweiConfig.appKey)) {
            // Thrown whether the entry is missing or empty.
            throw new IllegalArgumentException("not find EWEI_APPKEY");
        }

        return EweiConfig.appKey;
    }


    /** 获取appSecret，未设置时从meta-data 中读取 */
    private static String getAppSecret() {
        // Private, so only this class's requests read the secret; it follows the same
        // cache-then-meta-data rule as getAppkey.
        if (!TextUtils.isEmpty(EweiConfig.appSecret)) {
            return EweiConfig.appSecret;
        }

        EweiConfig.appSecret = Utils.getMetaData(EweiDeskInfo.getContext(), "EWEI_APPSECRET");
        if (TextUtils.isEmpty(EweiConfig.appSecret)) {
            throw new IllegalArgumentException("not find EWEI_APPSECTET");
        }

        return EweiConfig.appSecret;
    }

}
