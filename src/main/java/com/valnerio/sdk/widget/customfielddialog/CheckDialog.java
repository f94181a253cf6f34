/*
 * Edits a boolean custom field with a single toggle button. The stored value sets the initial
 * state, and confirm returns the strings "true" or "false" to the listener.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.ToggleButton;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;

public class CheckDialog extends AbstractCustomFieldDialog {
    public static final String TAG = CheckDialog.class.getSimpleName();

    private ToggleButton tbCheck;

    public CheckDialog(BaseActivity activity) {
        super(activity);
    }

    private void initDialog() {
        // Only the exact string "false" unchecks the toggle. Null, empty, "true", "FALSE" and any
        // other text all leave it checked, because equals is case-sensitive.
        if (!TextUtils.isEmpty(customField.value) && "false".equals(customField.value)) {
            tbCheck.setChecked(false);
        } else {
            tbCheck.setChecked(true);
        }
    }

    @Override
    public void updateData(CustomField data) {
        // A field identical to the loaded one is skipped, so a toggle the user changed but did not
        // confirm keeps its state.
        if (!equalsData(data)) {
            super.updateData(data);
            initDialog();
        }
    }

    public void setOnlyShow(boolean isLock) {
        setCancelConfirm(!isLock);
        // In locked mode the toggle is disabled and the confirm button is hidden, so no result can
        // be returned.
        tbCheck.setEnabled(!isLock);
    }

    @Override
    protected void initViewHolder(View view) {
        tbCheck = view.findViewById(R.id.tb_cf_check);
        setConfirmListener(new AbstractCustomFieldDialog.ConfirmonClickListener() {
            @Override
            public void confirmClick(View v) {
                if (returnListener != null) {
                    returnListener.returnResult(tbCheck.isChecked() ? "true" : "false");
                }
                dismiss();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_ticket_customfield_check;
    }
}
