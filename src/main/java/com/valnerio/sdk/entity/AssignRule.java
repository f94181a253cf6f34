/*
 * Data holder for one assignment rule. It carries the rule's name, position, mode and flags, its
 * automatic-reply settings, and its conditions. Conditions are split into an AND list and an OR
 * list, alongside lists of handlers and service catalog entries.
 */
package com.valnerio.sdk.entity;

import com.valnerio.sdk.entity.base.BaseEntity;

import java.util.List;

/**
 * 分配规则。
 */
public class AssignRule extends BaseEntity {

    /**
     * Timestamps and the uid are kept as raw strings. Nothing here parses them.
     */
    public String createdAt;
    public String updatedAt;
    public String uId;
    /**
     * 规则名称
     */
    public String name;
    /**
     * 是否默认
     */
    public boolean isDefault;
    /**
     * 是否删除
     */
    public boolean deleted;
    /**
     * 是否有效
     */
    public boolean active;
    /**
     * 排列序号
     */
    public int position;
    /**
     * 分配模式
     */
    public String assignMode;
    /**
     * 是否排他
     */
    public boolean isExclusive;
    /**
     * 规则类型
     */
    public String type;
    /**
     * 回头客
     */
    public boolean isRepeatCustomers;
    /**
     * 渠道回话 自动回复信息
     */
    public AssignAutomaticReply assignAutomaticReply;
    /**
     * "machine": 设置机器人关键字回复
     */
    public String assignRuleInfo;
    /**
     * 条件集
     */
    public List<AssignCondition> andConditions;
    /**
     * 或 条件集
     */
    public List<AssignCondition> orConditions;
    /**
     * 渠道回话 条件集
     */
    public List<AssignRuleHandlers> assignRuleHandlers;
    /**
     * 渠道回话 服务目录信息
     */
    public List<WebchatServiceCatalogs> webchatServiceCatalogs;
    /**
     * 租户id
     */
    public int providerId;
}
