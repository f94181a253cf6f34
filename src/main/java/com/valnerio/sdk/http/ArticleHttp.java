package com.valnerio.sdk.http;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valnerio.sdk.constants.QuestionValue;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.entity.ArticlePageModel;
import com.valnerio.sdk.entity.Page;
import com.valnerio.sdk.entity.TopicPageModel;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.http.dao.EweiHttpAddress;
import com.valnerio.sdk.http.dao.IArticleHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.Utils;

import java.util.Map;

/**
 * 知识库模块
 */
public final class ArticleHttp extends BaseService {

    private static ArticleHttp instance = null;

    public static synchronized ArticleHttp getInstance() {
        return instance == null ? new ArticleHttp() : instance;
    }

    private IArticleHttp getService() {
        return getRetrofit().create(IArticleHttp.class);
    }

    /**
     * 根据语言类型，获取相应主题列表集合（版块）
     *
     * @param languageType 语言类型
     * @param isQuestion   是否获取社区版块列表集合
     * @param listener     结果回调
     */
    public void listTopics(QuestionValue.LanguageType languageType,
                           @NonNull Boolean isQuestion,
                           RequestListener<TopicPageModel> listener) {
        // Topics of every type are requested, the forum's when isQuestion is true.
        Map<String, Object> params = buildParams(
                "topicType", "ALL_TOPIC", "isQuestion", isQuestion);
        if (languageType != null) {
            params.put("languageType", languageType);
        }
        // Results are cached. A cached reply is delivered through the same listener, and onSuccess
        // has a fresh flag to tell it apart.
        buildCallBack(getService().listTopics(params), TopicPageModel.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 列出某版块下的文章列表
     *
     * @param page    分页
     * @param topicId 版块ID
     * @param sort    排序
     * @param listener 结果回调
     */
    public void listArticleByTopic(@NonNull Page page, @NonNull Integer topicId,
                                   QuestionValue.PageSort sort,
                                   RequestListener<ArticlePageModel> listener) {
        Map<String, Object> params = buildParams("page", page, "topicId", topicId);
        // With no sort given, the list is ordered by RECOMMENDINDEX. Other lists here omit the key
        // instead.
        params.put("sort", sort == null ? QuestionValue.PageSort.RECOMMENDINDEX : sort);
        buildCallBack(getService().listArticleByTopic(params), ArticlePageModel.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }
    /**
     * 根据关键字列出文章
     *
     * @param topicType    文章主题类型
     * @param languageType 语言类型
     * @param sort         排序
     * @param listener     结果回调
     */
    public void listArticleSearch(@NonNull Page page,
                                  @NonNull String searchKey,
                                  QuestionValue.TopicType topicType,
                                  QuestionValue.LanguageType languageType,
                                  QuestionValue.PageSort sort,
                                  RequestListener<ArticlePageModel> listener) {
        Map<String, Object> params = buildParams("page", page, "searchKey", searchKey);
        // Only a non-null type other than ARTICLE searches the question topic types. A null type
        // falls through to the four article types, so a search never goes out without a topicTypes
        // filter.
        if(topicType != null && topicType != QuestionValue.TopicType.ARTICLE) {
            String[] types = {"TYPE_QUESTIONS", "TYPE_DEFAULT"};
            params.put("topicTypes", types);
        } else {
            String[] types = {"TYPE_ANNOUNCEMENT", "TYPE_ARTICLES","TYPE_MANAGE","TYPE_WEIXIN_JOKE"};
            params.put("topicTypes", types);
        }
        if (languageType != null) {
            params.put("languageType", languageType);
        }
        // A null sort leaves the key out, so the server's default order applies.
        if (sort != null) {
            params.put("sort", sort);
        }
        buildCallBack(getService().listArticleSearch(params), ArticlePageModel.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 首页推荐文章列表
     *
     * @param page         分页
     * @param languageType 语言类型
     * @param listener     结果回调
     */
    public void listRecommendArticle(@NonNull Page page, QuestionValue.LanguageType languageType,
                                     RequestListener<ArticlePageModel> listener) {
        listRecommendIndexArticle(page, false, languageType, listener);
    }
    /**
     * 首页推荐文章列表(社区主题)
     *
     * @param page         分页
     * @param languageType 语言类型
     * @param listener     结果回调
     */
    public void listRecommendQuestion(@NonNull Page page, QuestionValue.LanguageType languageType, RequestListener<ArticlePageModel> listener) {
        listRecommendIndexArticle(page, true, languageType, listener);
    }
    /**
     * 首页推荐文章列表
     *
     * @param page         分页信息
     * @param isQuestion   是否是社区主题
     * @param languageType 语言类型
     * @param listener     结果回调
     */
    private void listRecommendIndexArticle(@NonNull Page page, @NonNull Boolean isQuestion,
                                           QuestionValue.LanguageType languageType,
                                           RequestListener<ArticlePageModel> listener) {
        Map<String, Object> params = buildParams("page", page, "isQuestion", isQuestion);
        if (languageType != null) {
            params.put("languageType", languageType);
        }
        buildCallBack(getService().listRecommendIndexArticle(params), ArticlePageModel.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }
    /**
     * 首页热门问答列表
     *
     * @param page         分页
     * @param languageType 语言类型
     * @param listener     结果回调
     */
    private void listHotQuestion(@NonNull Page page, QuestionValue.LanguageType languageType,
                                         RequestListener<ArticlePageModel> listener) {
        Map<String, Object> params = buildParams("page", page);
        if (languageType != null) {
            params.put("languageType", languageType);
        }
        buildCallBack(getService().listHotQuestion(params), ArticlePageModel.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 获取文章详情
     *
     * @param articleId     文章ID
     * @param includeFields 返回的字段, comma-separated
     */
    public void getArticleDetail(@NonNull String articleId, String includeFields,
                                 RequestListener<Article> listener) {
        // includeFields may be null. It is passed through as given.
        buildCallBack(getService().getArticleDetail(articleId, includeFields), Article.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 获取知识库文章页面地址
     *
     * @param uid       文章主题uid
     * @param articleId 文章ID
     * @return H5页面地址
     */
    public static String getArticleUrlAddress(@NonNull String uid, @NonNull Integer articleId) {
        // The uid decides the page path, and the id is filled into the {id} placeholder. For
        // example, uid "questions" and id 42 give the forum detail path for 42; any other uid
        // gives the article detail path.
        if (isQuestion(uid)) {
            // 社区
            return Utils.replaceURL(EweiHttpAddress.API_EWEI_QUESTION_URL,
                    String.valueOf(articleId));
        }
        return Utils.replaceURL(EweiHttpAddress.API_EWEI_ARTICLE_URL,
                String.valueOf(articleId));
    }
    /**
     * 文章是否是社区类型
     *
     * @param uid 文章主题标识
     * @return true 为社区类型
     */
    private static boolean isQuestion(String uid) {
        // This guard must stay. A switch on a null String throws NullPointerException, and the
        // check also treats "" as not a question.
        if(TextUtils.isEmpty(uid)) {
            return false;
        }
        switch (uid) {
            // Only these three uids count as question topics, and matching is case-sensitive.
            case "default":
            case "questions":
            case "deletes":
                return true;
            default:
                return false;
        }
    }
}
