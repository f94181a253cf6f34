/*
 * Edits a cascading option field. A CascadeOptionsPicker is loaded with the field's options, and
 * on confirm the picker's current selection is returned without any regex check. In locked mode
 * the picker area is hidden and the stored value is shown as plain text instead.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.widget.CascadeOptionsPicker;

public class CascadeOptionDialog extends AbstractCustomFieldDialog {
    public static final String TAG = CascadeOptionDialog.class.getSimpleName();

    private CascadeOptionsPicker cascadePicker;
    private TextView tvMsg;
    private LinearLayout llData;

    public CascadeOptionDialog(BaseActivity activity) {
        super(activity);
    }

    private void initDialog() {
        tvMsg.setText(customField.value);
        // The message text shows the raw stored value, and the picker is rebuilt from
        // customFieldOptions on every real change of the field.
        cascadePicker.initData(customField.customFieldOptions);
    }

    @Override
    public void updateData(CustomField data) {
        // An unchanged field is not reloaded, so the picker keeps its current selection.
        if (!equalsData(data)) {
            super.updateData(data);
            initDialog();
        }
    }

    public void setOnlyShow(boolean isLock) {
        setCancelConfirm(!isLock);
        cascadePicker.setEnabled(!isLock);
        // Exactly one of the two areas is visible: llData holds the interactive picker, and tvMsg
        // shows the read-only text.
        if (isLock) {
            llData.setVisibility(View.GONE);
            tvMsg.setVisibility(View.VISIBLE);
        } else {
            llData.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViewHolder(View view) {
        tvMsg = view.findViewById(R.id.tv_cf_msgInfo);
        llData = view.findViewById(R.id.tv_cf_datainfo);
        // The picker is built on the whole dialog view and finds its own child views inside it.
        cascadePicker = new CascadeOptionsPicker(getContext(), view);

        setConfirmListener(new AbstractCustomFieldDialog.ConfirmonClickListener() {
            @Override
            public void confirmClick(View v) {
                String result = cascadePicker.getDataInfo();
                if (returnListener != null) {
                    returnListener.returnResult(result);
                }
                dismiss();
            }
        });

    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_ticket_customfield_datetime;
    }
}
