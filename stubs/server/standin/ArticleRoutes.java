// Stand-in for the SDK's cloud server: help-center topic and article routes.
package standin;

import standin.TenantState.Article;
import standin.TenantState.Topic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Routes behind the SDK's ArticleHttp. Topic types in calls are "TYPE_QUESTIONS", "TYPE_ARTICLES" …
 * and match topics of type "questions", "articles" …; forum topics are those of
 * {@link Topic#QUESTION_TYPES}. Sorts: RECOMMENDINDEX (recommended first, then most viewed; the
 * default), HOT (most viewed), NEWEST (latest created).
 */
final class ArticleRoutes {
    private ArticleRoutes() {
    }

    static void register(Router r, TenantState s) {
        // {topicType: "ALL_TOPIC" or one "TYPE_…", isQuestion?, languageType?} → all matching topics
        r.user("POST", "/api2/OpenTopicApi.listTops", c -> {
            Boolean question = c.bool("isQuestion");
            String topicType = c.str("topicType");
            String language = c.str("languageType");
            List<Topic> found = new ArrayList<>();
            for (Topic t : s.topics.values()) {
                if ((question == null || t.isQuestion() == question)
                        && (topicType == null || topicType.equals("ALL_TOPIC") || t.type.equals(typeOf(topicType)))
                        && speaks(t, language)) {
                    found.add(t);
                }
            }
            return Paging.whole(found);
        });

        // {page, topicId, sort}
        r.user("POST", "/api2/OpenArticleApi.listQuestionByTopicid", c -> {
            Topic topic = s.topic(c.integer("topicId"));
            return page(c, s, a -> a.topic == topic, c.str("sort"));
        });

        // {page, searchKey, topicTypes?, languageType?, sort?}: searchKey in the title or summary
        r.user("POST", "/api2/OpenArticleApi.multiCondition", c -> {
            String key = c.need("searchKey").toLowerCase(Locale.ROOT);
            List<String> types = c.strings("topicTypes");
            Set<String> wanted = types == null ? null
                    : types.stream().map(ArticleRoutes::typeOf).collect(Collectors.toSet());
            return page(c, s, a -> (contains(a.title, key) || contains(a.summary, key))
                    && (wanted == null || wanted.contains(a.topic.type)), c.str("sort"));
        });

        // {page, isQuestion, languageType?}: recommended forum questions or recommended articles
        r.user("POST", "/api2/OpenArticleApi.listRecommendIndexArticle", c -> {
            boolean question = Boolean.TRUE.equals(c.bool("isQuestion"));
            return page(c, s, a -> a.recommended && a.topic.isQuestion() == question, "RECOMMENDINDEX");
        });

        // {page, languageType?}: forum questions, most viewed first
        r.user("POST", "/api2/OpenArticleApi.listHotQuestion",
                c -> page(c, s, a -> a.topic.isQuestion(), "HOT"));

        // ?include_fields=title,summary,topic.type,id; every read counts a view
        r.user("GET", "/api/v1/articles/{articleId}.json", c -> {
            Article article;
            try {
                article = s.article(Integer.valueOf(c.pathVar("articleId")));
            } catch (NumberFormatException e) {
                throw ApiError.notFound("no article " + c.pathVar("articleId"));
            }
            article.viewCount++;
            return Json.project(Json.OUT.toJsonTree(article), c.query("include_fields"));
        });
    }

    /** Filters, sorts and pages the articles; the call's languageType, if any, applies too. */
    private static Paging.Result<Article> page(Call c, TenantState s, Predicate<Article> filter, String sort)
            throws ApiError {
        String language = c.str("languageType");
        List<Article> found = s.articles.values().stream()
                .filter(filter).filter(a -> speaks(a.topic, language))
                .collect(Collectors.toList());
        found.sort(sort(sort));
        return Paging.from(c, 10, null).apply(found);
    }

    private static Comparator<Article> sort(String name) throws ApiError {
        Comparator<Article> mostViewed = Comparator.comparingInt((Article a) -> a.viewCount).reversed();
        Comparator<Article> byId = Comparator.comparing((Article a) -> a.id);
        switch (name == null ? "RECOMMENDINDEX" : name) {
            case "RECOMMENDINDEX":
                return Comparator.comparing((Article a) -> !a.recommended).thenComparing(mostViewed).thenComparing(byId);
            case "HOT":
                return mostViewed.thenComparing(byId);
            case "NEWEST":
                return Comparator.comparing((Article a) -> a.createdAt).reversed().thenComparing(byId);
            default:
                throw ApiError.business("unknown sort " + name);
        }
    }

    /** "TYPE_QUESTIONS" → "questions"; a plain type stays as it is. */
    private static String typeOf(String topicType) {
        String t = topicType.startsWith("TYPE_") ? topicType.substring(5) : topicType;
        return t.toLowerCase(Locale.ROOT);
    }

    private static boolean speaks(Topic t, String language) {
        return language == null || t.languageType == null || t.languageType.equalsIgnoreCase(language);
    }

    private static boolean contains(String text, String lowerKey) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerKey);
    }
}
