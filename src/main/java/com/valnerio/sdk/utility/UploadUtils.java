/*
 * Uploads local files to qiniu storage and, when asked, registers them as attachments on the SDK
 * server, reporting each outcome through an UploadInterface. A caller gets an UploadBuilder from
 * creatBuilder and calls upload. That stores the task in pendingTasks under its storage key and
 * starts a put on a shared UploadManager. The completion handler posts the key to a main-looper
 * Handler, which either reports at once or calls saveAttachment. An entry leaves pendingTasks once
 * its final uploadResult has been sent.
 */
package com.valnerio.sdk.utility;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiSetting;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.http.AttachmentHttp;
import com.valnerio.sdk.http.ConfigHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.listener.UploadInterface;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.HashMap;

import org.json.JSONObject;

public class UploadUtils {
	private static final String TAG = UploadUtils.class.getSimpleName();

	private BaseActivity activity;
	/**
	 * Keyed by the storage key given to put. An entry is removed right after its callback receives
	 * its final uploadResult.
	 */
	private HashMap<String, UploadTask> pendingTasks = new HashMap<>();

	private static UploadManager uploadManager;

	public UploadUtils(BaseActivity activity) {
		this.activity = activity;
		// Each instance requests a qiniu token here. upload reads EweiDeskInfo.getQiniuToken()
		// at the moment the put starts.
		ConfigHttp.getInstance().requestQiniuToken();
	}

	public UploadBuilder creatBuilder(String path, String name, String mimeType, boolean saveToServer, UploadInterface callback) {
		return new UploadBuilder(path, name, mimeType, saveToServer, callback);
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The key is the one the completion handler received, so it matches the pendingTasks
			// entry made in upload.
			String key = msg.obj.toString();
			UploadTask task = pendingTasks.get(key);
			if (msg.what == 0) {
				// With saveToServer the entry stays in pendingTasks until saveAttachment's answer
				// removes it.
				if (task.saveToServer) {
					saveAttachment(key, task);
					LogUtils.i(TAG, "上传成功");
				} else {
					task.callback.uploadResult(true, key, false, null);
					pendingTasks.remove(key);
				}
			} else if (msg.what == 1) {
				LogUtils.i(TAG, "上传失败");
				// In uploadResult, the first boolean is the upload outcome and the third is
				// whether the server save produced an attachment id.
				task.callback.uploadResult(false, key, false, null);
				pendingTasks.remove(key);
			}
		}
	};

	private void saveAttachment(String path, UploadTask task) {
		Attachment attachment = new Attachment();
		attachment.contentUrl = path;
		if(TextUtils.isEmpty(task.name)) {
			// A missing name becomes a generated uid, which then serves as the attachment's file
			// name and as the input for the MIME lookup.
			task.name = Utils.getUid();
		}
		if (TextUtils.isEmpty(task.mimeType)) {
			attachment.contentType = FileUtils.getMimeType(task.name, activity);
		} else {
			attachment.contentType = task.mimeType;
		}
		attachment.fileName = task.name;
		// With compress set, task.path points at the smaller temporary file by now, so that file's
		// size is the one recorded.
		attachment.size = FileUtils.getFileSize(task.path);
		AttachmentHttp.getInstance().saveAttachment(attachment, new RequestListener<Attachment>() {
			@Override
			public void onSuccess(Attachment data, boolean fresh) {
				if (data != null) {
					LogUtils.i(TAG, "保存成功");
					task.callback.uploadResult(true, path, true, data.id);
				} else {
					LogUtils.i(TAG, "保存失败");
					// A null attachment still reports the upload as done (true), but with no saved
					// id.
					task.callback.uploadResult(true, path, false, null);
				}
				pendingTasks.remove(path);
			}

			@Override
			public void onFailure(HttpErrorInfo errorInfo) {
				task.callback.uploadResult(true, path, false, null);
				pendingTasks.remove(path);
			}
		});
	}

	public class UploadBuilder {
		UploadTask task;
		/**
		 * False by default. When set, upload shrinks the image with getSmallBitmap(path, 320, 240)
		 * and uploads the saved copy instead.
		 */
		boolean compress = false;

		public UploadBuilder(String path, String name, String mimeType, boolean saveToServer, UploadInterface callback) {
			task = new UploadTask(path, name, mimeType, saveToServer, callback);
		}

		public void upload(boolean showDialog) {
			upload(null, showDialog, null, null);
		}

		public void upload(String key, final boolean showDialog, UpProgressHandler upProgressHandler, UpCancellationSignal upCancellationSignal) {
			// Without a path, MIME type or callback the method returns and no callback fires.
			if (TextUtils.isEmpty(task.path) || TextUtils.isEmpty(task.mimeType) || task.callback == null) {
				return;
			}

			if (TextUtils.isEmpty(key)) {
				// A generated uid becomes the storage key and, with compress, the temporary file's
				// name.
				key = Utils.getUid();
			}
			if (compress) {
				Bitmap bitmap = Utils.getSmallBitmap(task.path, 320, 240);
				String path = TempFileManager.saveImageFile(activity, key, bitmap);
				if (TextUtils.isEmpty(path)) {
					return;
				}
				task.path = path;
			}
			// An existing entry for this key is kept. The handler then reports through that
			// earlier task, while this put sends this task's path.
			if (!pendingTasks.containsKey(key)) {
				pendingTasks.put(key, task);
			}

			if (showDialog) {
				activity.showLoadingDialog("上传中...");
			}
			getUploadManager().put(task.path, key, EweiDeskInfo.getQiniuToken(), new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject res) {
					// Runs on every completion, even when showDialog was false.
					activity.hideLoadingDialog();

					Message message = new Message();
					message.what = info.isOK() ? 0 : 1;
					message.obj = key;
					// Going through the main-looper handler runs the callbacks and pendingTasks
					// updates on the main thread.
					UploadUtils.this.handler.sendMessage(message);
					LogUtils.i(TAG, "上传..." + info.isOK());


				}
			}, new UploadOptions(null, task.mimeType, false, upProgressHandler, upCancellationSignal));
		}
	}

	private static UploadManager getUploadManager() {
		if (uploadManager == null) {
			// Built once and shared by every instance, so a change to the upload host after the
			// first build is not picked up.
			Configuration.Builder builder = new Configuration.Builder()
					.chunkSize(256 * 1024) // 分块上传时，每块大小，256K
					.putThreshhold(512 * 1024) // 小于这个即为表单上传
					.connectTimeout(30) // 链接超时，30秒
					.responseTimeout(60); // 整个请求的响应用时，60秒
			if (EweiSetting.getUploadHost() != null) {
				// 指定上传地址 (host:port), instead of the library's own host lookup
				builder.zone(new FixedZone(new String[]{EweiSetting.getUploadHost()}));
			}
			uploadManager = new UploadManager(builder.build());
		}
		return uploadManager;
	}

	private class UploadTask {
		public String path;
		public String name;
		public String mimeType;
		public boolean saveToServer = false;
		public UploadInterface callback;

		public UploadTask(String path, String name, String mimeType, boolean saveToServer, UploadInterface callback) {
			this.path = path;
			this.name = name;
			this.mimeType = mimeType;
			this.saveToServer = saveToServer;
			this.callback = callback;
		}
	}
}
