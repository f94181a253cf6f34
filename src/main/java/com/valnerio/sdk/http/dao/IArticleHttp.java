package com.valnerio.sdk.http.dao;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 关于《知识库》的数据接口
 */
public interface IArticleHttp {

    /**
     * 主题列表（版块）
     */
    @POST(EweiHttpAddress.API_TOPIC_LISTTOPS)
    Call<ResponseBody> listTopics(@Body Map<String, Object> params);

    /**
     * 某版块下的文章列表
     */
    @POST(EweiHttpAddress.API_ARTICLE_LIST)
    Call<ResponseBody> listArticleByTopic(@Body Map<String, Object> params);

    /**
     * 根据关键字查询文章
     */
    @POST(EweiHttpAddress.API_ARTICLE_MULTICONDITION_LIST)
    Call<ResponseBody> listArticleSearch(@Body Map<String, Object> params);

    /**
     * 首页推荐文章
     */
    @POST(EweiHttpAddress.API_ARTICLE_RECOMMEND_INDEX)
    Call<ResponseBody> listRecommendIndexArticle(@Body Map<String, Object> params);

    /**
     * 热门问答
     */
    @POST(EweiHttpAddress.API_ARTICLE_LISTHOT_QUESTION)
    Call<ResponseBody> listHotQuestion(@Body Map<String, Object> params);

    /**
     * 文章详情; every caller passes the list of fields to include.
     */
    @GET(EweiHttpAddress.API_EWEI_ARTICLE_DETAIL)
    Call<ResponseBody> getArticleDetail(@Path("articleId") String articleId,
                                        @Query("include_fields") String includeFields);
}
