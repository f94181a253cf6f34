/*
 * Builds a modal dialog for editing one custom field, with a shared title bar, cancel and confirm
 * buttons, and a content area that each subclass fills. The constructor inflates the base layout,
 * inserts the subclass layout from getLayout(), sizes the window and then calls initViewHolder()
 * so the subclass can bind its widgets and register a confirm handler. Callers then call
 * updateData() to load a field and showDialog() to display it. A subclass reports its result
 * through the ReturnListener, either directly or through validationResult(), and then dismisses
 * the dialog.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;

/**
 * The customField and returnListener fields are shared with subclasses; the view fields are bound
 * once in initView() and kept for the dialog's lifetime.
 */
public abstract class AbstractCustomFieldDialog extends AlertDialog {
    protected CustomField customField;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvConfirm;
    private LinearLayout llconnet;
    protected ReturnListener returnListener;

    public AbstractCustomFieldDialog(BaseActivity activity) {
        super(activity);
        (new Builder(activity)).create();
        // This runs during the superclass constructor, so getLayout() and initViewHolder() execute
        // before the subclass constructor body. A subclass field with an explicit initializer,
        // even "= null", would be reset after this returns and lose what initViewHolder()
        // assigned.
        initView(activity);
    }

    @Override
    public void show() {
        // Nothing is shown until updateData() has stored a field, because the title and the
        // subclass widgets are filled from it.
        if (customField == null) {
            return;
        }
        super.show();
    }

    protected void updateData(CustomField data) {
        // A null field is ignored, so any previously loaded field stays in place.
        if (data == null) {
            return;
        }
        this.customField = data;
        setTitle(customField.title);
    }

    private void initView(BaseActivity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_ticket_customfield_base, null);
        tvTitle = view.findViewById(R.id.tv_cf_title);
        llconnet = view.findViewById(R.id.ll_cf_connet);
        tvCancel = view.findViewById(R.id.tv_cf_cancel);
        tvConfirm = view.findViewById(R.id.tv_cf_confirm);

        View contentView = activity.getLayoutInflater().inflate(getLayout(), null);
        llconnet.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setView(view);
        // Passing null selects the default window sizing in setParams().
        setParams(activity, null);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before dismissing, so it does not stay open over the
                // activity after an edit field had focus.
                imm.hideSoftInputFromWindow(llconnet.getWindowToken(), 0);
                dismiss();
            }
        });

        initViewHolder(view);
    }

    protected void setConfirmListener(final ConfirmonClickListener listener) {
        // With a null listener the confirm button keeps whatever click handler it already had.
        if (listener != null) {
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(llconnet.getWindowToken(), 0);
                    listener.confirmClick(v);
                }
            });
        }
    }

    protected void setCancelConfirm(boolean isCancel) {
        // Editable mode shows both buttons. Read-only mode hides confirm and relabels the
        // remaining button, so the only action is to close the dialog.
        if (isCancel) {
            tvCancel.setText("取消");
            tvConfirm.setVisibility(View.VISIBLE);
        } else {
            tvConfirm.setVisibility(View.GONE);
            tvCancel.setText("关闭");
        }
    }

    protected abstract void initViewHolder(View view);

    protected abstract int getLayout();

    protected void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setReturnListener(ReturnListener returnListener) {
        this.returnListener = returnListener;
    }

    protected void validationResult(String result) {
        // An empty result is accepted without the regex check, which clears the field. Any other
        // text must match customField.regexpForValidation. On success the listener gets the text
        // and the dialog closes; on failure a toast is shown and the dialog stays open for
        // correction.
        if (TextUtils.isEmpty(result) || Utils.isValidity(result, customField.regexpForValidation)) {
            if (returnListener != null) {
                returnListener.returnResult(result);
            }
            dismiss();
        } else {
            ToastUtils.showToast("输入内容格式不正确！");
        }
    }

    /**
     * Subclasses use this to skip reloading their widgets when the same field comes back
     * unchanged. Ids are compared through String.valueOf, so two null ids count as equal. Values
     * match when both are empty, or when the old value is non-empty and equals the new one. An old
     * empty value with a new non-empty value counts as a change. If either field is null, the
     * result is false.
     */
    protected boolean equalsData(CustomField newField) {
        if (customField != null && newField != null) {
            if (String.valueOf(customField.id).equals(String.valueOf(newField.id))) {
                if (TextUtils.isEmpty(customField.value) && TextUtils.isEmpty(newField.value)) {
                    return true;
                } else if (!TextUtils.isEmpty(customField.value)) {
                    if (customField.value.equals(newField.value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void showDialog() {
        // Repeated calls while the dialog is already visible do nothing.
        if (!isShowing() && customField != null) {
            show();
        }
    }

    protected void setParams(BaseActivity activity, WindowManager.LayoutParams layoutParams) {
        if (layoutParams == null) {
            // The default width is the display width minus 80; for example, 1080 gives 1000.
            // Supplied params are applied as given, without that width.
            layoutParams = getWindow().getAttributes();
            int displayWidth = Utils.getDisplayWidth(activity);
            layoutParams.width = displayWidth - 80;
        }
        // Outside touches never dismiss the dialog, so it closes only through its own buttons.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.drawable.shape_clearedittext_bk);
        getWindow().setAttributes(layoutParams);
    }

    public interface ReturnListener {
        void returnResult(String value);
    }

    public interface ConfirmonClickListener {
        void confirmClick(View v);
    }
}
