/*
 * Edits a date-range custom field with two DateTimePickers, one for the start and one for the end.
 * The stored value is split on a hyphen into start and end parts, and each part is parsed
 * separately. Confirm joins both picker values with a hyphen in the same form, but only if the end
 * is not before the start.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.text.TextUtils;
import android.view.View;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.utility.DateUtils;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.widget.DateTimePicker;

import java.util.Date;

public class DateToDateDialog extends AbstractCustomFieldDialog {
    public static final String TAG = DateToDateDialog.class.getSimpleName();

    private DateTimePicker dtpBegin;
    private DateTimePicker dtpEnd;

    public DateToDateDialog(BaseActivity activity) {
        super(activity);
    }

    private void initDialog() {
        int initYear = DateUtils.getToYear();
        int initMonth = DateUtils.getToMonth() ;
        int initDay = DateUtils.getToday();
        // With no stored value, both pickers start on today's date.
        if (TextUtils.isEmpty(customField.value)) {
            dtpBegin.initPicker(getContext(), initYear, initMonth, initDay);
            dtpEnd.initPicker(getContext(), initYear, initMonth, initDay);
        } else {
            // The value is expected as start-hyphen-end with slash-separated dates, so the split
            // yields the start in values[0] and the end in values[1]. This is the same form that
            // confirm produces.
            String[] values = customField.value.split("-");
            initDatePicker(dtpBegin, values[0]);
            initDatePicker(dtpEnd, values[1]);
        }

    }

    private void initDatePicker(DateTimePicker datePicker, String value) {
        int initYear = DateUtils.getToYear();
        int initMonth = DateUtils.getToMonth() ;
        int initDay = DateUtils.getToday();
        // An empty part, or one matching neither slash format, leaves that picker on today's date
        // while the other picker can still load its own date.
        if (!TextUtils.isEmpty(value)) {
            Date date = DateUtils.stringtoDate(value, "yyyy/MM/dd HH:mm");
            if (date == null) {
                date = DateUtils.stringtoDate(value, "yyyy/MM/dd");
            }
            if (date != null) {
                initYear = DateUtils.getYear(date);
                initMonth = DateUtils.getMonth(date);
                initDay = DateUtils.getDay(date);
            }
        }
        datePicker.initPicker(getContext(), initYear, initMonth, initDay);
    }

    @Override
    public void updateData(CustomField data) {
        if (!equalsData(data)) {
            super.updateData(data);
            initDialog();
        }
    }

    public void setOnlyShow(boolean isLock) {
        setCancelConfirm(!isLock);
        dtpBegin.setEnabled(!isLock);
        dtpEnd.setEnabled(!isLock);
    }

    @Override
    protected void initViewHolder(View view) {
        // The two pickers are bound to separate sub-views of the layout, so their widgets do not
        // collide.
        dtpBegin = new DateTimePicker(view.findViewById(R.id.tv_cf_data1));
        dtpEnd = new DateTimePicker(view.findViewById(R.id.tv_cf_data2));

        setConfirmListener(new AbstractCustomFieldDialog.ConfirmonClickListener() {
            @Override
            public void confirmClick(View v) {
                String result = dtpBegin.getDateTime() + "-" + dtpEnd.getDateTime();
                // When compareDate reports the order as invalid, a toast is shown and the dialog
                // stays open. Nothing is returned until the range is valid.
                if (DateUtils.compareDate(dtpBegin.getDateTime(),dtpEnd.getDateTime())==false) {
                    ToastUtils.showToast("结束时间不能在开始时间之前");
                } else {
                    if (returnListener != null) {
                        returnListener.returnResult(result);
                    }
                    dismiss();
                }

            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_ticket_customfield_datetodate;
    }
}
