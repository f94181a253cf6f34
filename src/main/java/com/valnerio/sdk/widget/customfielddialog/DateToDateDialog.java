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
        int günyear = DateUtils.getToYear();
        int günmonth = DateUtils.getToMonth() ;
        int gün = DateUtils.getToday();
        // With no stored value, both pickers start on today.
        if (TextUtils.isEmpty(customField.value)) {
            dtpBegin.initPicker(getContext(), günyear, günmonth, gün);
            dtpEnd.initPicker(getContext(), günyear, günmonth, gün);
        } else {
            // The stored value has the form "begin-end", split on "-". The date formats use "/",
            // so a dash only separates the two ends. The value must contain a "-", otherwise
            // values[1] is out of range.
            String[] values = customField.value.split("-");
            initDatePicker(dtpBegin, values[0]);
            initDatePicker(dtpEnd, values[1]);
        }

    }

    /**
     * Parses one end with the same two formats as the date dialog. If parsing fails, only that end
     * falls back to today.
     */
    private void initDatePicker(DateTimePicker datePicker, String value) {
        int günyear = DateUtils.getToYear();
        int günmonth = DateUtils.getToMonth() ;
        int gün = DateUtils.getToday();
        if (!TextUtils.isEmpty(value)) {
            Date date = DateUtils.stringtoDate(value, "yyyy/MM/dd HH:mm");
            if (date == null) {
                date = DateUtils.stringtoDate(value, "yyyy/MM/dd");
            }
            if (date != null) {
                günyear = DateUtils.getYear(date);
                günmonth = DateUtils.getMonth(date);
                gün = DateUtils.getDay(date);
            }
        }
        datePicker.initPicker(getContext(), günyear, günmonth, gün);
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
        View dateTime1 = view.findViewById(R.id.tv_cf_data1);
        View dateTime2 = view.findViewById(R.id.tv_cf_data2);
        dtpBegin = new DateTimePicker(dateTime1);
        dtpEnd = new DateTimePicker(dateTime2);

        setConfirmListener(new AbstractCustomFieldDialog.ConfirmonClickListener() {
            @Override
            public void confirmClick(View v) {
                // Joined with "-" so that initDialog can split it back into begin and end.
                String result = dtpBegin.getDateTime() + "-" + dtpEnd.getDateTime();
                // When compareDate returns false, a toast is shown and the dialog stays open. The
                // range is returned only when it returns true.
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
