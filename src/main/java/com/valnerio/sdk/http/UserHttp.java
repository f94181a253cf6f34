package com.valnerio.sdk.http;

import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.http.dao.IUserService;
import com.valnerio.sdk.listener.RequestListener;

/**
 * 用户信息模块
 */
public final class UserHttp extends BaseService {

    private static UserHttp instance = null;

    public static synchronized UserHttp getInstance() {
        return instance == null ? new UserHttp() : instance;
    }

    private IUserService getService() {
        return getRetrofit().create(IUserService.class);
    }

    /**
     * 获取当前登录用户信息
     *
     * @param listener 结果回调
     */
    public void getUserInfo(RequestListener<User> listener) {
        buildCallBack(getService().getUserInfo(), User.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }
}
