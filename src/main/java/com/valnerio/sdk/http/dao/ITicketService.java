package com.valnerio.sdk.http.dao;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * 关于《数据服务》的数据接口
 */
public interface ITicketService {

    /**
     * 获取当前登录用户的工单列表
     */
    @POST(EweiHttpAddress.API_CLIENT_TICKET_LIST)
    Call<ResponseBody> requestClientTicketList(@Body Map<String, Object> params);

    /**
     * 获取工单详情
     */
    @POST(EweiHttpAddress.API_TICKET_FIND_BY_ID)
    Call<ResponseBody> getTicketDetail(@Body Map<String, Object> params);

    /**
     * 回复工单
     */
    @POST(EweiHttpAddress.API_TICKET_REPLY_ONLY)
    Call<ResponseBody> sendTicketReply(@Body Map<String, Object> params);

    /**
     * 满意度评价
     */
    @POST(EweiHttpAddress.API_V2_TICKET_EVALUATE)
    Call<ResponseBody> sendEvaluate(@Body Map<String, Object> params);

    /**
     * 工单类型列表
     */
    @GET(EweiHttpAddress.EWEI_TICKET_TYPE_LIST)
    Call<ResponseBody> getTypeList(@QueryMap Map<String, Object> params);

    /**
     * 查询服务目录列表
     */
    @GET(EweiHttpAddress.EWEI_SERVICE_CATALOG_LIST)
    Call<ResponseBody> getServiceCatalog(@QueryMap Map<String, Object> params);

    /**
     * 查询子服务目录列表
     */
    @GET(EweiHttpAddress.EWEI_SUB_SERVICE_CATALOG_LIST)
    Call<ResponseBody> getSubServiceCatalog(@Path("svcCtgId") String svcCtgId, @QueryMap Map<String, Object> params);

    /**
     * 提交工单
     */
    @POST(EweiHttpAddress.API_TICKET_SUBMIT)
    Call<ResponseBody> submitTicket(@Body Map<String, Object> params);


    /**
     * 导入工单回复.
     */
    @POST(EweiHttpAddress.API_TICKET_LIST_COMMENT)
    Call<ResponseBody> listTicketComment(@Body Map<String, Object> params);

    /**
     * 实时获取最新评分配置信息.
     */
    @POST(EweiHttpAddress.API_TICKET_EVALUATE_CONFIG)
    Call<ResponseBody> getEvaluateConfig();

    /**
     * 获取最新工单回复.
     */
    @GET(EweiHttpAddress.API_TICKET_COMMENT)
    Call<ResponseBody> requestLatestTicketComment(@Path("commentId") String commentId);
}
