package com.valnerio.sdk.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 满意度评价配置。
 */
public class EvaluateConfig {

    /**
     * 是否开启评价。
     */
    public boolean open;

    /**
     * 标题。
     */
    public String title;

    /**
     * 建议标题。
     */
    public String description;

    /**
     * 建议提示语。
     */
    public String content;

    /**
     * 问题一(是否解决)标题。
     */
    public String firstQuestionTitle;

    /**
     * 问题一选项: 0 已解决, 1 未解决。
     */
    public List<EvaluateOptions> questionOptions;

    /**
     * 问题二(满意度)标题。
     */
    public String secondQuestionTitle;

    /**
     * 满意度默认分(数字文本)。
     */
    public String secondQuestionDefaultScore;

    /**
     * 是否开启忠诚度问题。
     */
    public boolean loyaltyQuestionOpen;

    public String loyaltyQuestionTitle;

    /**
     * 忠诚度默认分(数字文本)。
     */
    public String loyaltyQuestionDefaultScore;

    /**
     * 是否开启推荐度问题。
     */
    public boolean recommendQuestionOpen;

    public String recommendQuestionTitle;

    /**
     * 推荐度默认分(数字文本)。
     */
    public String recommendQuestionDefaultScore;

    /**
     * Never null and always at least two entries: entry 0 labels the "solved" button and entry 1
     * the "not solved" one. Missing entries are filled with default names, into the same list, so
     * every call returns the same object and changes to an option's defaultValue are kept.
     */
    public List<EvaluateOptions> getQuestionOptions() {
        if (questionOptions == null) {
            questionOptions = new ArrayList<EvaluateOptions>();
        }
        while (questionOptions.size() < 2) {
            EvaluateOptions option = new EvaluateOptions();
            option.name = questionOptions.isEmpty() ? "已解决" : "未解决";
            questionOptions.add(option);
        }
        return questionOptions;
    }
}
