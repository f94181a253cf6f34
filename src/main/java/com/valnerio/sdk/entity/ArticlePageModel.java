package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 文章列表。
 */
public class ArticlePageModel {

    /**
     * 分页。
     */
    public boolean empty;

    /**
     * 文章列表。
     */
    public List<Article> list;
}
