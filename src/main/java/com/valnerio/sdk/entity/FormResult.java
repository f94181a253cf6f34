/*
 * Ticket form: its uid together with its list of fields.
 */
package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 工单表单。
 */
public class FormResult {

    /**
     * 表单Id。
     */
    public String uid;

    /**
     * 表单字段。
     */
    public List<FormFields> formFields;

    public String getFormUid() {
        return uid;
    }
}
