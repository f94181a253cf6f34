package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 满意度评价。
 */
public class Evaluate implements Serializable {

    /**
     * 是否解决。
     */
    public boolean solved;

    /**
     * 满意度评分。
     */
    public String score;

    /**
     * 忠诚度评分。
     */
    public String loyalty;

    /**
     * 推荐度评分。
     */
    public String recommend;

    /**
     * 建议。
     */
    public String suggestion;

    /**
     * 评价人。
     */
    public User evaluator;
}
