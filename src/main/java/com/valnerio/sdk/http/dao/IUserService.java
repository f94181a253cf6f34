package com.valnerio.sdk.http.dao;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;

/**
 * 关于《用户信息》的数据接口
 */
public interface IUserService {

    /**
     * 当前登录用户信息
     */
    @POST(EweiHttpAddress.API_GET_USER_INFO)
    Call<ResponseBody> getUserInfo();
}
