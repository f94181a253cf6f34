/*
 * Robot settings: its name, its flags, its replies for matched, unmatched and transfer cases, and
 * an avatar attachment.
 */
package com.valnerio.sdk.entity;

import com.valnerio.sdk.entity.base.BaseEntity;

/**
 * 机器人。
 */
public class Robot extends BaseEntity {

    /**
     * 名称。
     */
    public String name;

    /**
     * 是否删除。
     */
    public boolean deleted;

    /**
     * 创建时间。
     */
    public String createdAt;

    /**
     * 更新时间。
     */
    public String updatedAt;

    /**
     * 知识库未匹配时的回复语。
     */
    public String missKnowledgeReply;

    /**
     * 机器人的转接回复信息。
     */
    public String turnReply;

    /**
     * 知识库匹配成功后回复语。
     */
    public String knowledgeReply;

    /**
     * 头像。
     */
    public Attachment photo;

    /**
     * The provider id is a primitive, so it is 0 when not set.
     */
    public int providerId;

    /**
     * Returns the avatar's contentUrl, or an empty string when there is no photo. If the photo
     * exists but its contentUrl is null, this returns null.
     */
    public String getImageUrl() {
        return photo != null ? photo.contentUrl : "";
    }

}
