/*
 * Edits a free-text custom field that can span several lines, using an EditText. Unlike most of
 * the other dialogs, confirm goes through validationResult(). Empty text is accepted, and any
 * other text must match the field's validation regex before the dialog returns it and closes.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.view.View;
import android.widget.EditText;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;

public class MultiLineDialog extends AbstractCustomFieldDialog {
    public static final String TAG = MultiLineDialog.class.getSimpleName();

    private EditText etContent;

    public MultiLineDialog(BaseActivity activity) {
        super(activity);
    }

    private void initDialog() {
        etContent.setText(customField.value);
    }

    @Override
    public void updateData(CustomField data) {
        // An unchanged field is skipped, so text typed but not confirmed is kept when the dialog
        // is shown again.
        if (!equalsData(data)) {
            super.updateData(data);
            initDialog();
        }
    }

    public void setOnlyShow(boolean isLock) {
        setCancelConfirm(!isLock);
        // When locked, the text is visible but cannot be edited, and the confirm button is hidden.
        etContent.setEnabled(!isLock);
    }

    @Override
    protected void initViewHolder(View view) {
        etContent = view.findViewById(R.id.et_cf_content);
        setConfirmListener(new AbstractCustomFieldDialog.ConfirmonClickListener() {
            @Override
            public void confirmClick(View v) {
                // On a regex mismatch, validationResult() shows a toast and leaves the dialog open
                // with the text intact.
                validationResult(etContent.getText().toString());
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_ticket_customfield_multiline;
    }
}
