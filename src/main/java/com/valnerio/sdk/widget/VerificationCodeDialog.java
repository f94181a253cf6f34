package com.valnerio.sdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valnerio.sdk.R;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.http.dao.EweiHttpAddress;
import com.valnerio.sdk.utility.Utils;

/**
 * 验证码. Each show (and each tap on the image) makes a new token and loads that token's image
 * from the host; confirm hands the token and the typed code to the listener and closes.
 */
public class VerificationCodeDialog extends AlertDialog {

    private final RequestListener requestListener;
    private final ImageView ivCode;
    private final EditText etCode;
    private String token;

    public VerificationCodeDialog(Context context, RequestListener listener) {
        super(context);
        this.requestListener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_verification_code, null);
        ivCode = view.findViewById(R.id.iv_verify_code);
        etCode = view.findViewById(R.id.et_verify_code);

        ivCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });
        view.findViewById(R.id.tv_verify_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.tv_verify_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestListener != null) {
                    requestListener.requestInfo(token, etCode.getText().toString().trim());
                }
                dismiss();
            }
        });
        setView(view);
    }

    @Override
    public void show() {
        etCode.setText("");
        loadImage();
        super.show();
    }

    /**
     * The image for a token is at host + EWEI_VERIFY_CODE_IMAGE, and the server checks the code
     * against the same token (sent as verifyCodeNo).
     */
    private void loadImage() {
        token = Utils.getUid();
        String url = EweiDeskInfo.getmHost() + Utils.replaceURL(EweiHttpAddress.EWEI_VERIFY_CODE_IMAGE, token);
        Glide.with(getContext()).load(url).into(ivCode);
    }

    public interface RequestListener {
        void requestInfo(String token, String code);
    }
}
