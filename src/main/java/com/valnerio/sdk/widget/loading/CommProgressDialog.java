/*
 * Builds a centred loading dialog from a fixed layout and style. The constructor is private, so
 * the factory is the only way to get one with its content view already set; setMessage is static
 * and ignores a null dialog.
 */
package com.valnerio.sdk.widget.loading;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valnerio.sdk.R;

/**
 * 加载中对话框: a centred spinner with a message, hidden when the message is empty.
 */
public class CommProgressDialog extends Dialog {

    private CommProgressDialog(Context context) {
        super(context, R.style.CommProgressDialog);
    }

    public static CommProgressDialog createDialog(Context context) {
        CommProgressDialog dialog = new CommProgressDialog(context);
        dialog.setContentView(R.layout.comm_progress_dialog);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return dialog;
    }

    public static void setMessage(CommProgressDialog dialog, String msg) {
        if (dialog == null) return;
        TextView message = dialog.findViewById(R.id.tv_loading_msg);
        if (message != null) {
            message.setText(msg);
            // A null or empty message hides the text view, so only the spinner shows.
            message.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        }
    }
}
