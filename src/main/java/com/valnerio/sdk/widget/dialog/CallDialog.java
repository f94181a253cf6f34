/*
 * Shows a dialog holding a phone number, with cancel and confirm buttons. The constructor inflates
 * the layout, sizes the window and wires both buttons, so setPhone can be chained right after
 * construction. Confirming reads whatever the number view shows at click time and starts a direct
 * call to it.
 */
package com.valnerio.sdk.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.utility.Utils;

/**
 * Description:电话通视对话框
 */
public class CallDialog extends AlertDialog {
    private TextView tvPhone;
    private TextView tvCancel;
    private TextView tvConfirm;
    public CallDialog(Context context) {
        super(context);
        new AlertDialog.Builder(context).create();
        initView(context);
    }
    private void initView(Context context) {
        View view = View.inflate(context, R.layout.dialog_phone_call, null);
        setView(view);
        getWindow().setBackgroundDrawableResource(R.drawable.shape_clearedittext_bk);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Window width is the display width less 80, so a display 1080 wide gives a dialog 1000
        // wide.
        attrs.width = Utils.getDisplayWidth(getContext()) - 80;//设置宽度
        getWindow().setAttributes(attrs);
        tvPhone = view.findViewById(R.id.tv_phone_call_num);
        tvCancel = view.findViewById(R.id.tv_phone_cancel);
        tvConfirm = view.findViewById(R.id.tv_phone_confirm);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed so that surrounding spaces stay out of the tel: URI.
                // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE
                // permission to be granted.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tvPhone.getText().toString().trim()));
                getContext().startActivity(intent);
                dismiss();
            }
        });
    }
    //设置号码
    public CallDialog setPhone(String content) {
        tvPhone.setText(content);
        return this;
    }

}
