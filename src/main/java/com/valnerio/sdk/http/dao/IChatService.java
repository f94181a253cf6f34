package com.valnerio.sdk.http.dao;

import com.valnerio.sdk.entity.ChatRobotReply;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 关于《多渠道对话》的数据接口
 */
public interface IChatService {

    /**
     * 发送 表单信息
     *
     * @return json 数据
     */
    @POST(EweiHttpAddress.API_CHAT_FORMFIELDS)
    Call<ResponseBody> findOrSaveUserByFormFields(@Body Map<String, Object> params);

    /**
     * 匹配对话分配规则
     */
    @POST(EweiHttpAddress.API_CHAT_MATCH_ASSIGNRULE)
    Call<ResponseBody> matchChatAssignRule(@Body Map<String, Object> params);

    /**
     * 《智能宝》获取机器人信息
     */
    @POST(EweiHttpAddress.API_CHAT_FIND_ROBOT)
    Call<ResponseBody> findRobot();

    /**
     * 查询分配规则
     */
    @POST(EweiHttpAddress.API_CHAT_FIND_ASSIGNRULE)
    Call<ResponseBody> findAssignRuleByUid(@Body Map<String, Object> params);

    /**
     * 判断上下班
     */
    @POST(EweiHttpAddress.API_CHAT_CHECKWORKTIME)
    Call<ResponseBody> checkWorkTime(@Body Map<String, Object> params);

    /**
     * 《智能宝》答疑
     */
    @POST(EweiHttpAddress.API_CHAT_PRE_CHAT_MESSAGE)
    Call<ResponseBody> preChatMessage(@Body ChatRobotReply reply);

    /**
     * 发送对话消息
     */
    @POST(EweiHttpAddress.API_CHAT_REPLY_MESSAGE)
    Call<ResponseBody> sendChatReply(@Body Map<String, Object> params);

    /**
     * 对话信息查询
     */
    @GET(EweiHttpAddress.API_EWEI_CHAT_INFO)
    Call<ResponseBody> getChatInfo(@Path("id") Integer id, @Query("include_fields") String includeFields);

    /**
     * 对话历史记录
     */
    @POST(EweiHttpAddress.API_CHAT_LIST_PUBLIC)
    Call<ResponseBody> listChatLog(@Body Map<String, Object> params);

    /**
     * 服务评价
     */
    @POST(EweiHttpAddress.API_V2_CHAT_EVALUATE)
    Call<ResponseBody> sendChatEvaluate(@Body Map<String, Object> params);

    /**
     * 刷新用户当前排队对话.
     */
    @POST(EweiHttpAddress.API_V2_CHAT_REFRESH_WAITING_QUEUE)
    Call<ResponseBody> refreshWaitingQueue(@Body Map<String, Object> params);

    /**
     * 服务评价配置.
     */
    @POST(EweiHttpAddress.API_CHAT_EVALUATE_CONFIG)
    Call<ResponseBody> getEvaluateConfig();
}
