/*
 * Checks ArticleHttp's help center calls against fixed server data, each read through a Result
 * whose get() gives the parsed page. Topic lists are split into forum and article topics by the
 * isQuestion flag, and searches are scoped by topic type. Results are compared as sorted id sets,
 * so their order does not matter. The detail call asks only for named fields, and its topic type
 * feeds getArticleUrlAddress.
 */
package com.valnerio.sdk.http;

import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.constants.QuestionValue;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.entity.ArticlePageModel;
import com.valnerio.sdk.entity.Page;
import com.valnerio.sdk.entity.TopicPageModel;

import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ArticleHttpTest extends StandInTestSupport {

    @Test
    public void helpCenterListsSearchesAndOpensArticles() {
        login("demo-user");
        ArticleHttp http = ArticleHttp.getInstance();

        // true lists the forum topics and false the article topics.
        assertEquals(new TreeSet<>(asList(21, 22)), topicIds(http, true));
        assertEquals(new TreeSet<>(asList(11, 12, 13)), topicIds(http, false));

        Result<ArticlePageModel> byTopic = new Result<>();
        http.listArticleByTopic(new Page(1, 10), 11, null, byTopic);
        assertEquals(new TreeSet<>(asList(101, 102)), ids(byTopic.get()));

        Result<ArticlePageModel> search = new Result<>();
        // The same search call is scoped by topic type: refund among articles and rain among
        // questions each give one id.
        http.listArticleSearch(new Page(1, 10), "refund", QuestionValue.TopicType.ARTICLE, null, null, search);
        assertEquals(new TreeSet<>(asList(103)), ids(search.get()));

        Result<ArticlePageModel> questions = new Result<>();
        http.listArticleSearch(new Page(1, 10), "rain", QuestionValue.TopicType.QUESTION, null, null, questions);
        assertEquals(new TreeSet<>(asList(201)), ids(questions.get()));

        Result<ArticlePageModel> recommended = new Result<>();
        http.listRecommendArticle(new Page(1, 10), null, recommended);
        assertEquals(new TreeSet<>(asList(101, 103, 105)), ids(recommended.get()));

        Result<ArticlePageModel> recommendedQuestions = new Result<>();
        http.listRecommendQuestion(new Page(1, 10), null, recommendedQuestions);
        assertEquals(new TreeSet<>(asList(201, 203)), ids(recommendedQuestions.get()));

        Result<Article> detail = new Result<>();
        // Only the named fields are requested, so questionFirstImage stays null.
        http.getArticleDetail("203", "title,summary,topic.type,id", detail);
        assertEquals("Is there a family plan?", detail.get().title);
        assertNull(detail.get().questionFirstImage);
        // The path depends on the topic type: forum question 203 goes under forum/detail, while
        // type articles goes under article/detail.
        assertEquals("/new/#/forum/detail/203",
                ArticleHttp.getArticleUrlAddress(detail.get().topic.type, detail.get().id));
        assertEquals("/new/#/article/detail/103", ArticleHttp.getArticleUrlAddress("articles", 103));
    }

    /** The ids of the forum topics (isQuestion) or of the article topics. */
    private static Set<Integer> topicIds(ArticleHttp http, boolean isQuestion) {
        Result<TopicPageModel> topics = new Result<>();
        http.listTopics(null, isQuestion, topics);
        Set<Integer> ids = new TreeSet<>();
        for (TopicPageModel.Topic topic : topics.get().list) {
            ids.add(topic.id);
        }
        return ids;
    }

    private static Set<Integer> ids(ArticlePageModel page) {
        Set<Integer> ids = new TreeSet<>();
        for (Article article : page.list) {
            ids.add(article.id);
        }
        return ids;
    }
}
