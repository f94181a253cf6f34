/*
 * Shows one image full screen, either from a local path passed in the intent or downloaded from
 * the server into the pictures directory before it is displayed. onCreate picks the source and a
 * save file name, then either loads the local path or calls downloadImage, whose callback moves to
 * the UI thread to show the file. The "more" menu offers saving only for remote images; it runs
 * SaveImageTask in the background and reports the result through messageHandler.
 */
package com.valnerio.sdk.other;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.http.AttachmentHttp;
import com.valnerio.sdk.listener.DownloadCallBack;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.ImageUtils;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.ActionSheetDialog;
import com.valnerio.sdk.widget.preview.IntensifyImage;
import com.valnerio.sdk.widget.preview.IntensifyImageView;

import java.io.File;
import java.io.IOException;

/**
 * 单张图片预览界面
 */

public class SinglePreviewActivity extends BaseActivity {
	private IntensifyImageView imageView;
	private View rootView;
	private boolean isLocal;// 原图是否是本地图片
	private String fileName;
	private String imageUrl;
	private Attachment attachment;
	private SaveImageTask saveTask;
	private ActionSheetDialog sheetDialog;


	/**
	 * Passes the attachment and its localUrl separately; a non-empty localUrl makes onCreate treat
	 * the image as local and skip the download.
	 */
	public static void startActivity(@NonNull Context context, @NonNull Attachment attachment) {
		Intent intent = new Intent(context, SinglePreviewActivity.class);
		intent.putExtra("attachmentInfo", attachment);
		intent.putExtra("localUrl", attachment.localUrl);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_image);
		initTitle("图片预览", "more");

		setMoreClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMoreMenu();
			}
		});
		// attachment may be null when localUrl is set; the code below reads it only on the remote
		// path, after the null check.
		this.attachment = (Attachment) getIntent().getSerializableExtra("attachmentInfo");

		String localUrl = getIntent().getStringExtra("localUrl");
		if (!TextUtils.isEmpty(localUrl)) {
			isLocal = true;
			imageUrl = localUrl;
		} else {
			// Without a local path the image must come from contentUrl, so a missing attachment or
			// contentUrl closes the screen before any view is touched.
			if (null == attachment || TextUtils.isEmpty(attachment.contentUrl)) {
				showToast("该图片获取异常，请稍后再试");
				finish();
				return;
			}
			isLocal = false;
			// Joins the configured host with the attachment API path filled in from contentUrl.
			imageUrl = EweiDeskInfo.getmHost() + Utils.replaceURL("/api/attachment/{contentUrl}", attachment.contentUrl);
		}

		rootView = findViewById(R.id.ll_root);
		imageView = findViewById(R.id.intensify_image);
		assert imageView != null;
		imageView.setScaleType(IntensifyImage.ScaleType.FIT_AUTO);
		rootView.setBackgroundResource(android.R.color.black);

		if (!isLocal) {//非本地图片
			saveTask = new SaveImageTask();
			fileName = attachment.fileName;
			// With no stored name, a name is built from the URL plus an extension taken from the
			// MIME type: for "image/png" the name ends in ".png", while any other type adds
			// nothing.
			if (TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(attachment.contentType)) {
				fileName = FileUtils.getFileName(imageUrl);
				switch (attachment.contentType) {
				case "image/jpeg":
					fileName += ".jpg";
					break;
				case "image/png":
					fileName += ".png";
					break;
				case "image/gif":
					fileName += ".gif";
					break;
				}

			}
			if (!TextUtils.isEmpty(fileName)) {
				// Keeps only the last path segment, so "a/b.png" becomes "b.png".
				fileName = new File(fileName).getName();
			}
			downloadImage();
		} else {
			imageView.setImage(imageUrl);
		}
	}

	private void downloadImage() {

		// The cache file sits under the pictures directory at contentUrl; the canonical-path check
		// refuses a contentUrl that resolves outside it, such as one holding "../", and then
		// nothing is downloaded.
		File localFile = new File(FileUtils.getPicturesDir() + attachment.contentUrl);
		if (!isInsideDir(FileUtils.getPicturesDir(), localFile)) {
			ToastUtils.showToast("图片下载失败！");
			return;
		}
		showLoadingDialog("加载中...");
		AttachmentHttp.getInstance().startDownload(imageUrl,
				localFile, new DownloadCallBack() {
					@Override
					public void onLoading(long current, long total) {

					}

					@Override
					public void onLoadEnd(final boolean success) {

						// The download callback is not assumed to run on the main thread, so the
						// dialog and view updates are posted to it.
						SinglePreviewActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoadingDialog();
								if (success) {
									// Loads from the same path the download wrote to.
									imageView.setImage(FileUtils.getPicturesDir() + attachment.contentUrl);
								} else {
									ToastUtils.showToast("图片下载失败！");
								}
							}
						});
					}
				});
	}

	/**
	 * Returns false when either path cannot be resolved. The separator is appended so that a
	 * sibling such as "/pics2" does not pass as inside "/pics".
	 */
	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A Handler built without a Looper is bound to the thread that creates the activity, so the
	 * background save result is shown there; what 0 means success and anything else means failure.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideLoadingDialog();
			if (msg.what == 0) {
				showToast("保存成功");
			} else {
				showToast("保存失败");
			}
		}
	};

	/**
	 * Downloads imageUrl to a cache file named fileName and posts 0 on success or 1 on failure to
	 * messageHandler.
	 */
	private class SaveImageTask extends AsyncTask {
		protected Object doInBackground(Object[] params) {
			if (ImageUtils.downloadToCache(fileName, imageUrl)) {
				messageHandler.sendEmptyMessage(0);
			} else {
				messageHandler.sendEmptyMessage(1);
			}
			return null;
		}
	}

	private void showMoreMenu() {
		// The sheet is built once and reused; the save item is added only for remote images, since
		// saveTask is created only on that path.
		if (sheetDialog == null) {
			sheetDialog = new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true);
			ActionSheetDialog.SheetItem saveItem = new ActionSheetDialog.SheetItem("保存图片", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					showLoadingDialog("保存中");
					// an AsyncTask can only run once, so a used task is replaced
					if (saveTask.getStatus() != AsyncTask.Status.PENDING) {
						saveTask = new SaveImageTask();
					}
					saveTask.execute();
				}
			});

			if (!isLocal) {
				sheetDialog.addSheetItem(saveItem);
			}
		}

		// For local images the sheet has no items, so the more button shows nothing.
		if (sheetDialog.getSheetItems() > 0) {
			sheetDialog.show();
		}

	}

}
