/*
 * Edits a date-and-time custom field with a DateTimePicker that covers the year down to the
 * minute. The picker starts at the current moment unless the stored value parses in one of three
 * formats, and confirm returns the picker's getTime() string unchanged.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.text.TextUtils;
import android.view.View;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.utility.DateUtils;
import com.valnerio.sdk.widget.DateTimePicker;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialog extends AbstractCustomFieldDialog {
    public static final String TAG = DateTimeDialog.class.getSimpleName();

    private DateTimePicker dtp;

    public DateTimeDialog(BaseActivity activity) {
        super(activity);
    }

    private void initDialog() {
        Calendar c = Calendar.getInstance();
        int initYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to match the one-based month the picker
        // receives; for example, January gives 0 + 1 = 1.
        int initMonth = c.get(Calendar.MONTH) + 1;
        int initDay = c.get(Calendar.DAY_OF_MONTH);
        int initHour = c.get(Calendar.HOUR_OF_DAY);
        int initMinute = c.get(Calendar.MINUTE);
        if (!TextUtils.isEmpty(customField.value)) {
            // Three formats with seconds are tried in order: Chinese date markers, then hyphen
            // separators, then slash separators. The first one that parses wins; if all three
            // fail, the current time stays.
            Date date = DateUtils.stringtoDate(customField.value, "yyyy年MM月dd日 HH:mm:ss");
            if (date == null) {
                date = DateUtils.stringtoDate(customField.value, "yyyy-MM-dd HH:mm:ss");
            }
            if (date == null) {
                date = DateUtils.stringtoDate(customField.value, "yyyy/MM/dd HH:mm:ss");
            }
            if (date != null) {
                initYear = DateUtils.getYear(date);
                initMonth = DateUtils.getMonth(date);
                initDay = DateUtils.getDay(date);
                // Hours and minutes come from the deprecated Date accessors, which read the value
                // in the default time zone. Seconds are not passed to the picker.
                initHour = date.getHours();
                initMinute = date.getMinutes();
            }
        }
        dtp.initPicker(getContext(), initYear, initMonth, initDay, initHour, initMinute);
    }

    @Override
    public void updateData(CustomField data) {
        // An unchanged field is not reloaded, which keeps any unconfirmed picker changes.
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
        dtp =new DateTimePicker(view);
        setConfirmListener(new AbstractCustomFieldDialog.ConfirmonClickListener() {
            @Override
            public void confirmClick(View v) {
                String result = dtp.getTime();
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
