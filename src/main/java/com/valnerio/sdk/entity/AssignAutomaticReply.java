package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 自动回复信息。
 *
 */
public class AssignAutomaticReply implements Serializable {

    /**
     * id
     */
    public  Integer id;
    /**
     * uuid
     */
    public String uId;
    /**
     * 在线 引导语
     */
    public String onlineGuideWelcome;
    /**
     * 在线 自动回复
     */
    public String onlineGuideReply;
    /**
     * 离线 自动回复
     */
    public String offlineAutomaticReply;
    /**
     * 离线 文章列表信息
     */
    public String offlineArticleList;
    /**
     * 离线 自动回复语
     */
    public String offlineWelcome;
    /**
     * 是否支持服务目录列表
     */
    public boolean isMenu;
}
