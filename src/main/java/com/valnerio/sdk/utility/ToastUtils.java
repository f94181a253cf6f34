/*
 * Shows short toasts through one shared Toast, with at most one show call every two seconds. The
 * text is set on the caller's thread, and the show is posted to the main looper, where the handler
 * applies the throttle.
 */
package com.valnerio.sdk.utility;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.valnerio.sdk.base.EweiDeskInfo;

public class ToastUtils {

	private static Toast toast;
	private static long lastShowTime = 0;

	
	public static void initToast() {
		if (toast == null) {
			if (EweiDeskInfo.getContext() != null) {
				toast = Toast.makeText(EweiDeskInfo.getContext(), "", Toast.LENGTH_SHORT);
			}
		}
	}

	@SuppressLint("HandlerLeak") 
	private static final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				long now = System.currentTimeMillis();
				// Within two seconds of the last show the text is still replaced but show is not
				// called: a call at 1500 ms is skipped and one at 2100 ms shows.
				if (now - lastShowTime > 2000) {
					lastShowTime = now;
					toast.show();
				}
				break;
			}
		}
	};

	public static void showToast(String text) {
		initToast();
        if(toast != null && EweiDeskInfo.getContext() != null && Utils.isForeground(EweiDeskInfo.getContext()) ){
			if (!TextUtils.isEmpty(text)) {
				toast.setText(text);
				handler.sendEmptyMessage(0);
			}
		}
	}
	/**
	 * Unlike the string version this does not call initToast, so nothing shows until a toast
	 * exists.
	 */
	public static void showToast( int resource) {
        if(toast != null && EweiDeskInfo.getContext() != null && Utils.isForeground(EweiDeskInfo.getContext()) ){
			String text = EweiDeskInfo.getContext().getString(resource);
			if (!TextUtils.isEmpty(text)) {
				toast.setText(text);
				handler.sendEmptyMessage(0);
			}
		}
	}
}
