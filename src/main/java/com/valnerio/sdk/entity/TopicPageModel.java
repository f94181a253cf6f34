package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 分类列表。
 */
public class TopicPageModel {

    /**
     * 分页。
     */
    public boolean empty;

    /**
     * 分类列表。
     */
    public List<Topic> list;

    /**
     * 分类。
     */
    public static class Topic {

        public Integer id;

        public String name;

        public String type;
    }
}
