/*
 * Edits a date-only custom field with a DateTimePicker. The picker starts on today's date unless
 * the stored value parses in one of two slash-separated formats. Confirm returns the picker's
 * getDateTime() string directly, without regex validation.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.text.TextUtils;
import android.view.View;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.utility.DateUtils;
import com.valnerio.sdk.widget.DateTimePicker;

import java.util.Date;

public class DateDialog extends AbstractCustomFieldDialog {
    public static final String TAG = DateDialog.class.getSimpleName();

    private DateTimePicker dtp;

    public DateDialog(BaseActivity activity) {
        super(activity);
    }

    private void initDialog() {
        int initYear = DateUtils.getToYear();
        int initMonth = DateUtils.getToMonth();
        int initDay = DateUtils.getToday();
        // The formats are tried from most to least detailed: first with hours and minutes, then
        // date only. If neither parses, the picker stays on today's date. Any time part is
        // dropped, since only the year, month and day are passed to the picker.
        if (!TextUtils.isEmpty(customField.value)) {
            Date date = DateUtils.stringtoDate(customField.value, "yyyy/MM/dd HH:mm");
            if (date == null) {
                date = DateUtils.stringtoDate(customField.value, "yyyy/MM/dd");
            }
            if (date != null) {
                initYear = DateUtils.getYear(date);
                initMonth = DateUtils.getMonth(date);
                initDay = DateUtils.getDay(date);
            }
        }
        dtp.initPicker(getContext(), initYear, initMonth, initDay);
    }

    @Override
    public void updateData(CustomField data) {
        // Reloading is skipped when the field is unchanged, so a date the user picked but did not
        // confirm survives reopening.
        if (!equalsData(data)) {
            super.updateData(data);
            initDialog();
        }
    }

    public void setOnlyShow(boolean isLock) {
        setCancelConfirm(!isLock);
        dtp.setEnabled(!isLock);
    }

    @Override
    protected void initViewHolder(View view) {
        // The picker is bound to the root of the dialog view.
        dtp = new DateTimePicker(view);
        setConfirmListener(new AbstractCustomFieldDialog.ConfirmonClickListener() {
            @Override
            public void confirmClick(View v) {
                String result = dtp.getDateTime();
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
