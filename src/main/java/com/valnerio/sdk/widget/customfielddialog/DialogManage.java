/*
 * Picks and shows the editing dialog that matches a custom field's type string and returns it, or
 * returns null for a null field or an unknown type. Each dialog class is created lazily on first
 * use and then reused for every later field of any type that maps to it. Before each display, the
 * current lock flag and return listener are applied. Set these with setIsLock() and
 * setReturnListener() before calling showDialog().
 */
package com.valnerio.sdk.widget.customfielddialog;

import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;

public class DialogManage {
    private TextDialog textDialog;
    private MultiLineDialog multiLineDialog;
    private DateDialog dateDialog;
    private DateTimeDialog dateTimeDialog;
    private DateToDateDialog dateToDateDialog;
    private OptionDialog opDialog;
    private CheckDialog checkDialog;
    private CascadeOptionDialog cascadeOptionDialog;
    private MultiOptionDialog multiOptionDialog;
    /**
     * This flag applies to whichever dialog is shown next. True puts that dialog in read-only
     * mode.
     */
    private boolean isLock;

    /**
     * This listener is handed to every dialog at show time, so a single listener receives results
     * from all field types.
     */
    private AbstractCustomFieldDialog.ReturnListener returnListener;

    public void setIsLock(boolean isLock) {
        this.isLock = isLock;
    }

    public void setReturnListener(AbstractCustomFieldDialog.ReturnListener returnListener) {
        this.returnListener = returnListener;
    }

    /**
     * The activity is used only when a dialog is first created. A reused dialog stays tied to the
     * activity it was built with. For each type the order is updateData(), setOnlyShow(),
     * setReturnListener(), then showDialog(). The field is loaded before the lock flag is applied,
     * and showDialog() does nothing if the dialog is already visible.
     */
    public AbstractCustomFieldDialog showDialog(BaseActivity activity, CustomField customField) {
        if (customField == null) {
            return null;
        }
        // customField.type must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (customField.type) {
            // All of these plain single-value types share one TextDialog, which is reloaded with
            // each new field.
            case "text":
            case "ip":
            case "number":
            case "email":
            case "decimal":
            case "phone":
            case "mobile_phone":
            case "url":
            case "currency":
            case "regexp":
                if (textDialog == null) {
                    textDialog = new TextDialog(activity);
                }
                textDialog.updateData(customField);
                textDialog.setOnlyShow(isLock);
                textDialog.setReturnListener(returnListener);
                textDialog.showDialog();
                return textDialog;

            case "textarea":
                if (multiLineDialog == null) {
                    multiLineDialog = new MultiLineDialog(activity);
                }
                multiLineDialog.updateData(customField);
                multiLineDialog.setOnlyShow(isLock);
                multiLineDialog.setReturnListener(returnListener);
                multiLineDialog.showDialog();
                return multiLineDialog;

            case "date":
                if (dateDialog == null) {
                    dateDialog = new DateDialog(activity);
                }
                dateDialog.updateData(customField);
                dateDialog.setOnlyShow(isLock);
                dateDialog.setReturnListener(returnListener);
                dateDialog.showDialog();
                return dateDialog;

            case "date_time":
                if (dateTimeDialog == null) {
                    dateTimeDialog = new DateTimeDialog(activity);
                }
                dateTimeDialog.updateData(customField);
                dateTimeDialog.setOnlyShow(isLock);
                dateTimeDialog.setReturnListener(returnListener);
                dateTimeDialog.showDialog();
                return dateTimeDialog;

            case "date_to_date":
                if (dateToDateDialog == null) {
                    dateToDateDialog = new DateToDateDialog(activity);
                }
                dateToDateDialog.updateData(customField);
                dateToDateDialog.setOnlyShow(isLock);
                dateToDateDialog.setReturnListener(returnListener);
                dateToDateDialog.showDialog();
                return dateToDateDialog;

            case "checkbox":
                if (checkDialog == null) {
                    checkDialog = new CheckDialog(activity);
                }
                checkDialog.updateData(customField);
                checkDialog.setOnlyShow(isLock);
                checkDialog.setReturnListener(returnListener);
                checkDialog.showDialog();
                return checkDialog;

            case "options":
                if (opDialog == null) {
                    opDialog = new OptionDialog(activity);
                }
                opDialog.updateData(customField);
                opDialog.setOnlyShow(isLock);
                opDialog.setReturnListener(returnListener);
                opDialog.showDialog();
                return opDialog;

            case "multi_options":
                if (multiOptionDialog == null) {
                    multiOptionDialog = new MultiOptionDialog(activity);
                }
                multiOptionDialog.updateData(customField);
                multiOptionDialog.setOnlyShow(isLock);
                multiOptionDialog.setReturnListener(returnListener);
                multiOptionDialog.showDialog();
                return multiOptionDialog;

            case "cascade_options":
                if (cascadeOptionDialog == null) {
                    cascadeOptionDialog = new CascadeOptionDialog(activity);
                }
                cascadeOptionDialog.updateData(customField);
                cascadeOptionDialog.setOnlyShow(isLock);
                cascadeOptionDialog.setReturnListener(returnListener);
                cascadeOptionDialog.showDialog();
                return cascadeOptionDialog;
            // For an unrecognised type, nothing is shown and null is returned.
            default:
                return null;
        }

    }
}
