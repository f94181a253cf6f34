/*
 * Plays a video either from a local path or from an attachment, and downloads attachments into a
 * cache under the base directory. When "code_video_is_back" is set, a confirm button returns
 * RESULT_OK, as used by the recording flow and startDecorateActivity. For an attachment, the
 * remote URL is built from the host and contentUrl, and the cache name is derived from that URL
 * joined with the file name. A cached file plays at once; otherwise the file is downloaded with a
 * progress display and then played, with the remote URL streamed if no cached file can be found.
 * The playback position is kept across pause and resume and across saved instance state.
 */
package com.valnerio.sdk.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.constants.CommonValue;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.http.AttachmentHttp;
import com.valnerio.sdk.listener.DownloadCallBack;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;

import java.io.File;

/**
 * 播放回放视频
 */
public class PlayVideoActivity extends BaseActivity {
	private static final String logTag = PlayVideoActivity.class.getSimpleName();
	private VideoView videoView;
	private MediaController mediaController;
	/**
	 * -1 means there is no position to restore on resume.
	 */
	private int savedPosition = -1;
	private boolean backToCaller;//'回放视频'界面是否是通过录制视频界面跳转进来，如果是，那么需要有一个‘确定’按钮
	private Attachment attachment;
	private String remoteUrl;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);
		backToCaller = getIntent().getBooleanExtra("code_video_is_back", false);
		if (backToCaller) {//录制视频完毕后回调显示
			initTitle("视频回放", "finish");
			setFinishClick("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});
		} else {
			initTitle("视频回放");
		}
		if (mediaController == null) {
			mediaController = new MediaController(this);
		}
		videoView = findViewById(R.id.vv_play_video);
		videoView.setMediaController(mediaController);
		final String videoUri = getIntent().getStringExtra("code_video");
		attachment = (Attachment) getIntent().getSerializableExtra("attachmentInfo");
		// A local path takes priority; startActivity passes the attachment's localUrl here, so an
		// existing local copy is played instead of the download.
		if (!TextUtils.isEmpty(videoUri)) {//有本地视频地址时直接播放
			playUri(videoUri);
		} else if (attachment != null && !TextUtils.isEmpty(attachment.contentUrl)) {
			remoteUrl = EweiDeskInfo.getmHost() + Utils.replaceURL("/api/attachment/{contentUrl}", attachment.contentUrl);
			// The same URL and file name always give the same cache name, so a later visit finds
			// the earlier download.
			final String cachePath = FileUtils.getFileName(remoteUrl + attachment.fileName);
			if (FileUtils.fileExistsInBaseDir(cachePath)) {
				// A false result only happens when the file is gone by the time it is checked
				// again, and then the remote URL is streamed.
				if (!playIfCached(cachePath)) {//如果播放失败
					playUri(remoteUrl);
				}
			} else {
				showLoadingDialog("");
				AttachmentHttp.getInstance().startDownload(remoteUrl.trim(), new File(FileUtils.getBaseDir() + cachePath),
						new DownloadCallBack() {
							@Override
							public void onLoading(long current, long total) {
								// Percent from the two counts, e.g. current 512000 and total 2048000
								// give 25. A total of 0 makes the double division NaN or Infinity
								// rather than throwing.
								final int percent = (int) ((double) current / total * 100);
								new Handler(Looper.getMainLooper()) {
									@Override
									public void handleMessage(Message msg) {
										setLoadingText(String.format("当前进度：%1$d%%", msg.what));
									}
								}.sendEmptyMessage(percent);
							}

							@Override
							public void onLoadEnd(boolean success) {
								hideLoadingDialog();
								if (success) {
									// VideoView has to be driven from the UI thread, so playback
									// is posted there, in the same way as the progress updates.
									PlayVideoActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (!playIfCached(cachePath)) {
												playUri(remoteUrl);//如果播放失败
											}
										}
									});
								} else {
									// After a failed download nothing plays and the screen stays
									// open.
									ToastUtils.showToast(R.string.network_errer);
								}

							}
						});
			}
		} else {
			showToast("视频参数错误，请重试！");
			finish();
		}
	}

	private boolean playIfCached(String cachePath) {
		if (FileUtils.fileExistsInBaseDir(cachePath)) {
			videoView.setVideoURI(Uri.fromFile(FileUtils.getBaseFile(cachePath)));
			videoView.start();
			return true;
		}
		return false;
	}

	private void playUri(String videoUri) {
		videoView.setVideoURI(Uri.parse(videoUri));
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is read before stopPlayback so it is not lost; onResume seeks back to it.
		savedPosition = videoView.getCurrentPosition();
		videoView.stopPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedPosition >= 0) {
			videoView.seekTo(savedPosition);
			// Reset to -1 so the saved position is applied only once.
			savedPosition = -1;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Under the key "pos", which onRestoreInstanceState reads to seek back.
		outState.putInt("pos", videoView.getCurrentPosition());
		videoView.pause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		videoView.seekTo(savedInstanceState.getInt("pos"));
	}

	public static void startActivity(BaseActivity activity, Attachment attachmentInfo) {
		Intent intent = new Intent(activity, PlayVideoActivity.class);
		intent.putExtra("code_video", attachmentInfo.localUrl);
		intent.putExtra("attachmentInfo", attachmentInfo);
		activity.startActivity(intent);

	}

	public static void startDecorateActivity(BaseActivity activity, String saveFilename) {
		Intent intent = new Intent(activity, PlayVideoActivity.class);
		intent.putExtra("code_video", saveFilename);
		intent.putExtra("code_video_is_back", true);
		// Opens playback with the confirm button and waits for its RESULT_OK under
		// REQUEST_CODE_VIDEO.
		activity.startActivityForResult(intent, CommonValue.REQUEST_CODE_VIDEO);
	}
}
