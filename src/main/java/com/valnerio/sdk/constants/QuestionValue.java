package com.valnerio.sdk.constants;

/**
 * Enums for the article / forum requests. They go into request bodies by name().
 */
public class QuestionValue {

    /**
     * 语言类型. No value is known yet, so callers pass null (the key is then left out).
     */
    public enum LanguageType {
    }

    /**
     * 文章排序
     */
    public enum PageSort {
        RECOMMENDINDEX
    }

    /**
     * 版块类型: ARTICLE searches the article topics, QUESTION the forum topics.
     */
    public enum TopicType {
        ARTICLE,
        QUESTION
    }
}
