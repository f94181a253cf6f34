package com.valnerio.sdk.http.dao;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 关于《配置信息》的数据接口
 */
public interface IConfigService {

    /**
     * 获取sdk配置信息
     */
    @POST(EweiHttpAddress.API_SDK_CONFIG)
    Call<ResponseBody> getSdkConfig(@Body Map<String, Object> params);

    /**
     * 获取表单信息
     */
    @POST(EweiHttpAddress.API_FORM_GET_INFO)
    Call<ResponseBody> getFormByUid(@Body Map<String, Object> params);

    /**
     * 获取验证码
     */
    @POST
    Call<ResponseBody> getRequestCode(@Url String url, @Body Map<String, Object> params);

    /**
     * 客户端获取认证 token
     */
    @POST(EweiHttpAddress.API_EWEI_REQUEST_TOKEN)
    Call<ResponseBody> getUserToken(@Body Map<String, Object> params);


    /**
     * 查询公司信息
     */
    @GET(EweiHttpAddress.API_GET_EWEI_PROVIDER_INFO)
    Call<ResponseBody> getProviderInfo();

    /**
     * 建立或关闭长连接通道
     */
    @POST(EweiHttpAddress.API_EWEI_LONG_CONNECTIONS_DELETE)
    Call<ResponseBody> removeLongConn(@Body Map<String, Object> params);

    /**
     * Paired with removeLongConn above, which closes the channel by posting to the /delete route
     * rather than using an HTTP DELETE.
     */
    @POST(EweiHttpAddress.API_EWEI_LONG_CONNECTIONS)
    Call<ResponseBody> createLongConn(@Body Map<String, Object> params);
    /**
     * 获取七牛上传 token
     */
    @GET(EweiHttpAddress.EWEI_QINIU_TOKEN)
    Call<ResponseBody> requestQiniuToken();

    /**
     * No arguments: the path has no placeholder and neither a body nor a query is sent.
     */
    @GET(EweiHttpAddress.EWEI_PROVIDER_OEM_CONFIG)
    Call<ResponseBody> requestOEMConfig();

}
