/*
 * Builds a message dialog from a layout with a title text and cancel and confirm buttons. All
 * views are found once in the constructor, so every setter can run right after it. Each setter
 * returns the dialog, so calls can be chained before show(). Cancel starts out dismissing the
 * dialog, while this class sets no confirm listener until the caller does.
 */
package com.valnerio.sdk.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerio.sdk.R;

/**
 * Description:无标题对话框
 * 按钮和文字需要点击的时候设置
 */
public class ComAlertDialog extends AlertDialog {
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvConfirm;
    private LinearLayout mLLCancel;

    public ComAlertDialog(Context context) {
        super(context);
        new AlertDialog.Builder(context).create();
        initView(context);
    }
    private void initView(Context context) {
        View view = View.inflate(context, R.layout.dialog_only_title, null);
        setView(view);
        tvTitle = view.findViewById(R.id.tv_dlg_title);
        tvCancel = view.findViewById(R.id.tv_dlg_cancel);
        tvConfirm = view.findViewById(R.id.tv_dlg_confirm);
        mLLCancel = view.findViewById(R.id.ll_dlg_cancel);
        // This default is lost once setCancelClick installs another listener, since a view keeps
        // only one click listener.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** 设置主体内容 */
    public ComAlertDialog setTitleName(String content) {
        tvTitle.setText(content);
        return this;
    }
    /** 设置主体内容 */
    public ComAlertDialog setTitleName(int resId) {
        tvTitle.setText(resId);
        return this;
    }
    /** 确认按钮文字内容 */
    public ComAlertDialog setConfirmText(String content) {
        tvConfirm.setText(content);
        return this;
    }
    /** 取消按钮内容 */
    public ComAlertDialog setCancelText(String content){
        tvCancel.setText(content);
        return this;
    }
    /** 隐藏取消按钮文字 */
    public ComAlertDialog hideCancelText(){
        // Hides the whole cancel container, not just its text, and GONE frees its space in the
        // layout.
        mLLCancel.setVisibility(View.GONE);
        return this;
    }
    /** 显示取消按钮文字 */
    public ComAlertDialog showCancelText(){
        mLLCancel.setVisibility(View.VISIBLE);
        return this;
    }
    /** 设置确认按钮事件 */
    public ComAlertDialog setConfirmClick(View.OnClickListener l) {
        // Replaces any earlier confirm listener, including the one from setConfirmClickDismiss.
        // The dialog stays open unless l calls dismiss itself.
        tvConfirm.setOnClickListener(l);
        return this;
    }
    /** 设置取消按钮事件 */
    public ComAlertDialog setCancelClick(View.OnClickListener l){
        tvCancel.setOnClickListener(l);
        return this;
    }
    /** 设置确认按钮事件: 点击后dialog消失 */
    public ComAlertDialog setConfirmClickDismiss() {
        // Calling setConfirmClick afterwards drops this dismissing listener.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return this;
    }

}
