package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 知识库文章。
 */
public class Article implements Serializable {

    /**
     * Id。
     */
    public Integer id;

    /**
     * 标题。
     */
    public String title;

    /**
     * 摘要。
     */
    public String summary;

    /**
     * 首图(相对地址)。
     */
    public String questionFirstImage;

    /**
     * 所属分类。
     */
    public Topic topic;

    /**
     * 文章分类。
     */
    public static class Topic implements Serializable {

        /**
         * 分类类型。
         */
        public String type;
    }
}
