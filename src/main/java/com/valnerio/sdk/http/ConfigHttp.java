/*
 * Sends the configuration and session requests. Each method fills a map with buildParams, calls an
 * IConfigService proxy from getService, and enqueues the call through buildCallBack with a cache
 * flag and a listener. Login takes two steps: requestLoginCode, then getUserToken with the code
 * obtained from the login server. requestQiniuToken and requestOemConfig give the caller no
 * callback. Their own listeners hand the result to saveQiniuToken or saveOemConfig, which write it
 * into EweiDeskInfo. A failure stores nothing, so the earlier value stays. createLongConn and
 * removeLongConn both identify the connection by sessionId.
 */
package com.valnerio.sdk.http;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.ChannelResult;
import com.valnerio.sdk.entity.FormResult;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.LoginCode;
import com.valnerio.sdk.entity.OEMConfig;
import com.valnerio.sdk.entity.ProviderInfo;
import com.valnerio.sdk.entity.QiniuToken;
import com.valnerio.sdk.entity.Token;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.http.dao.EweiHttpAddress;
import com.valnerio.sdk.http.dao.IConfigService;
import com.valnerio.sdk.listener.RequestListener;

import java.util.Map;

/**
 * 客服配置模块
 */
public final class ConfigHttp extends BaseService {

    private static ConfigHttp instance = null;

    public static synchronized ConfigHttp getInstance() {
        return instance == null ? new ConfigHttp() : instance;
    }

    /**
     * Retrofit's create returns a new proxy each call, built on whatever getRetrofit returns at
     * that moment.
     */
    private IConfigService getService() {
        return getRetrofit().create(IConfigService.class);
    }

    /**
     * 根据app id 和 app 秘钥获取配置
     *
     * @param appKey    app id
     * @param appSecret app 秘钥
     * @param listener  结果回调
     */
    public void getSdkConfig(@NonNull String appKey, @NonNull String appSecret,
                                   RequestListener<ChannelResult> listener) {
        // The key and secret are sent under appKey and appSectet, and the returned channel config
        // is cached.
        Map<String, Object> params = buildParams("appKey", appKey, "appSectet", appSecret);
        buildCallBack(getService().getSdkConfig(params), ChannelResult.class)
                .setmUseCache(true).setRequestListener(listener)
                .enqueue();
    }

    /**
     * 根据uid获取表单
     *
     * @param formUid  表单标识
     * @param listener 结果回调
     */
    public void getFormByUid(@NonNull String formUid, RequestListener<FormResult> listener) {
        // The form uid is sent under the key uid, and forms are cached.
        Map<String, Object> params = buildParams("uid", formUid);
        buildCallBack(getService().getFormByUid(params), FormResult.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 请求登录code
     *
     * @param userAttr    用户属性
     * @param appId       app id
     * @param appSecret   app secret
     * @param listener    结果回调
     */
    public void requestLoginCode(@NonNull Map<String, Object> userAttr, @NonNull String appId,
                                 @NonNull String appSecret,RequestListener<LoginCode> listener) {
        // Collects the query string. It stays empty when userAttr has no entries, which leaves the
        // base address unchanged.
        StringBuffer sb = new StringBuffer();
        // User attributes go into the URL query. For example, {name=a, id=7} becomes
        // "?name=a&id=7", in the map's iteration order. Keys and values are URL-encoded (UTF-8), and
        // an empty map adds nothing.
        for (String key : userAttr.keySet()) {
            String pair = Uri.encode(key) + "=" + Uri.encode(String.valueOf(userAttr.get(key)));
            // An empty buffer marks the first pair, which gets the leading '?'. Every later pair
            // is joined with '&'.
            if (sb.toString().isEmpty()) {
                sb.append("?" + pair);
            } else {
                sb.append("&" + pair);
            }
        }
        // The app credentials travel in the parameter map, apart from the query string that
        // carries the user attributes.
        Map<String, Object> params = buildParams("app_id", appId, "app_secret", appSecret);
        // The request address is the request-code base address with the built query appended, and
        // caching is off.
        buildCallBack(getService()
                .getRequestCode(EweiHttpAddress.API_EWEI_REQUEST_CODE + sb.toString(), params),
                LoginCode.class).setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取用户token
     *
     * @param code 请求登录服务器获取code
     * @param appSecret app secret
     * @param listener 结果回调
     */
    public void getUserToken(@NonNull String code, @NonNull String appSecret,
                              RequestListener<Token> listener) {
        // Exchanges the login code, together with the app secret, for a Token, with caching off.
        Map<String, Object> params = buildParams("code", code, "app_secret", appSecret);
        buildCallBack(getService().getUserToken(params), Token.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取提供商信息
     *
     * @param listener   结果回调
     */
    public void getProviderInfo(RequestListener<ProviderInfo> listener) {
        buildCallBack(getService().getProviderInfo(), ProviderInfo.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 删除用户长连接
     *
     * @param sessionId 参数
     * @param listener  结果回调
     */
    public void removeLongConn(@NonNull String sessionId,
                               RequestListener listener) {
        // Only the session id is sent to drop the connection.
        Map<String, Object> params = buildParams("sessionId", sessionId);
        buildCallBack(getService().removeLongConn(params)).setmUseCache(false)
                .setRequestListener(listener).enqueue();
    }

    /**
     * 创建用户长连接
     *
     * @param sessionId sessionId
     * @param userId    用户ID
     * @param listener  结果回调
     */
    public void createLongConn(@NonNull String sessionId, @NonNull String userId,
                               RequestListener listener) {
        // The channel is fixed to android_sdk. The sessionId and userId identify the connection,
        // and removeLongConn drops it by the same sessionId.
        Map<String, Object> params = buildParams("channel", "android_sdk", "sessionId",
                sessionId, "userId", userId);
        buildCallBack(getService().createLongConn(params))
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取七牛token并保存
     */
    public void requestQiniuToken() {
        // The token, whether cached or fresh, is passed to saveQiniuToken. A failure is ignored,
        // so the caller never hears of it.
        buildCallBack(getService().requestQiniuToken(), QiniuToken.class)
                .setmUseCache(true).setRequestListener(new RequestListener<QiniuToken>() {
            @Override
            public void onSuccess(QiniuToken qiniuToken, boolean fresh) {
                saveQiniuToken(qiniuToken, fresh);
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
            }
        }).enqueue();
    }

    private void saveQiniuToken(QiniuToken qiniuToken, boolean fresh) {
        // A null reply or an empty token string is skipped, so the stored token stays as it was.
        // The fresh flag plays no part.
        if (qiniuToken != null && !TextUtils.isEmpty(qiniuToken.qiniu_token)) {
            EweiDeskInfo.setQiniuToken(qiniuToken.qiniu_token);
        }
    }

    /**
     * 获取OEM配置并保存
     */
    public void requestOemConfig() {
        // Works like requestQiniuToken: the result goes to saveOemConfig, and failures are
        // ignored.
        buildCallBack(getService().requestOEMConfig(), OEMConfig.class)
                .setmUseCache(true).setRequestListener(new RequestListener<OEMConfig>() {
            @Override
            public void onSuccess(OEMConfig oemConfig, boolean fresh) {
                saveOemConfig(oemConfig, fresh);
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
            }
        }).enqueue();
    }

    private void saveOemConfig(OEMConfig oemConfig, boolean fresh) {
        // Only a non-null config replaces the stored one. fresh does not change this.
        if (oemConfig != null) {
            EweiDeskInfo.setOemConfig(oemConfig);
        }
    }
}
