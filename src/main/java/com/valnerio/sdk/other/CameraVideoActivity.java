/*
 * Records video from the back camera into an MP4 file, then opens PlayVideoActivity on that file
 * and, when playback returns RESULT_OK, hands the path back to the caller as "code_video". The
 * surface callback tracks whether the preview surface exists, and openCamera opens and previews
 * the camera only while that surface is ready and no camera is held; it runs from surfaceChanged,
 * onResume and after each stop. The activity serves as RecordButton's RecordInterface, and onClick
 * calls startTicking or reset on the button depending on the recording flag. A new MediaRecorder
 * is built on each start by unlocking the shared camera, and on stop it is released and the camera
 * is locked again.
 */
package com.valnerio.sdk.other;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.constants.CommonValue;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.widget.media.RecordButton;

import java.util.List;

/**
 * 录制视频的相机界面
 */
public class CameraVideoActivity extends BaseActivity implements View.OnClickListener, RecordButton.RecordInterface {
	private static final String logTag = CameraVideoActivity.class.getSimpleName();

	/** 摄像头 */
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; openCamera checks it so the camera is
	 * never opened while there is no surface to preview into.
	 */
	private boolean surfaceReady = false;
	private MediaRecorder mediaRecorder;
	private PowerManager.WakeLock wakeLock;
	private RecordButton recordButton;
	private String outputPath;
	/**
	 * True from startRecording until stopRecording; onClick and onPause read it to decide between
	 * starting and stopping.
	 */
	private boolean recording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_video);
		initViews();
	}

	private void initViews() {
		initTitle("录制视频");
		// Acquired in startRecording and released in stopRecording, so it keeps the screen on only
		// for the length of a recording.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, logTag);
		surfaceView = findViewById(R.id.camera_preview);
		recordButton = findViewById(R.id.btn_takePicture);
		recordButton.setOnClickListener(this);
		recordButton.setRecordInterface(this);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);//添加Surface生命周期回调监听器
		//指定缓冲类型
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	//Surface生命周期监听器
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReady = true;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// surfaceChanged follows surfaceCreated, so surfaceReady is already true here; later
			// size changes do nothing because openCamera skips when a camera is held.
			openCamera();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
		}
	};

	private void prepareRecorder() {
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
			// The camera has to be unlocked before setCamera so the recorder can use it;
			// stopRecording locks it again.
			camera.unlock();//解锁由Camera来控制
			mediaRecorder.setCamera(camera);
			// 90 matches the setDisplayOrientation(90) in openCamera, so the saved video has the
			// same rotation as the preview.
			mediaRecorder.setOrientationHint(90);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			//设置保存格式为MP4
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//编码格式必须在音频、视频编码之前设置，否则会报错。
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

			//设置压缩视频比特率，如果码率不足，则可能出现马赛克
			mediaRecorder.setVideoEncodingBitRate(3 * 1024 * 1024);

			//设置压缩视频大小
			mediaRecorder.setVideoSize(1280, 720);
			//每秒的帧数
			mediaRecorder.setVideoFrameRate(24);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		}
	}

	@Override
	public void startRecording() {
		recording = true;
		prepareRecorder();
		// The directory string and the file name are joined with no separator added, e.g. a
		// timestamp of 1700 gives the name VID_1700.mp4.
		outputPath = FileUtils.getUserFilesDir() + "VID_" + System.currentTimeMillis() + ".mp4";
		mediaRecorder.setOutputFile(outputPath);
		if (mediaRecorder != null) {
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
			} catch (Exception e) {
				Log.e(logTag, e.getMessage());
				// Nothing records: once this start has returned, the button stops it as a tap would.
				recordButton.post(new Runnable() {
					@Override
					public void run() {
						recordButton.reset();
					}
				});
			}
		}
		// Acquired even when start fails, so that the release in stopRecording still has a
		// matching acquire.
		wakeLock.acquire();
	}

	@Override
	public void stopRecording() {
		recording = false;

		//lock camera for later use
		if (camera != null) {
			// Locking takes the camera back from the recorder before the recorder is released, so
			// openCamera and the preview can use it again.
			camera.lock();
		}

		//stop recording and release recorder
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();//停止录制
			} catch (RuntimeException e) {
				// Start failed or nothing was recorded: there is no video.
				outputPath = null;
			}
			mediaRecorder.release();//释放资源
			mediaRecorder = null;
		}

		// outputPath is null only when stop threw; any other path goes on to playback.
		if (!TextUtils.isEmpty(outputPath)) {
			playRecordedVideo();
		} else {
			showToast("录制视频失败！");
		}

		// This reopens only if the camera was released, e.g. by releaseCamera; a camera that is
		// still held is kept as it is.
		openCamera();
		wakeLock.release();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result ends the screen with the recorded path, which is put on the launching
		// intent and returned to the caller; PlayVideoActivity's confirm button gives RESULT_OK.
		if (resultCode == RESULT_OK) {
			getIntent().putExtra("code_video", outputPath);
			setResult(RESULT_OK, getIntent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void playRecordedVideo() {
		Intent intent = new Intent(this, PlayVideoActivity.class);
		intent.putExtra("code_video", outputPath);
		intent.putExtra("code_video_is_back", true);
		startActivityForResult(intent, CommonValue.REQUEST_CODE_VIDEO);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording under way is stopped first, as a tap would (its video goes to playback), so
		// the recorder and the wake lock are let go before the camera.
		if (recording) {
			recordButton.reset();
		}
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the surface exists this does nothing, and surfaceChanged opens the camera later.
		openCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				// The preview is detached before stopPreview and release; a failure here is only
				// logged so that the release still happens.
				camera.setPreviewDisplay(null);
			} catch (Exception e) {
				Log.e(logTag, e.getMessage());
			}
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void openCamera() {
		if (camera == null && surfaceReady) {
			try {
				//设置Camera参数
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
				Camera.Parameters params = camera.getParameters();//获取camera的parameter实例,根据api来设置
				// With supported sizes 1920x1080, 1280x720 and 640x480, only 640x480 has width ≤
				// 1080, so it is chosen. A null result leaves the camera's default preview size in
				// place.
				Camera.Size previewSize = choosePreviewSize(1080, 1920, params);
				if (previewSize != null) {
					params.setPreviewSize(previewSize.width, previewSize.height);
				}
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);//相机的连续对焦功能
				params.setPreviewFrameRate(20);
				camera.setDisplayOrientation(90);//将预览画面旋转90度
				camera.setParameters(params);
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (Exception e) {
				showToast("打开相机异常，请检查是否开启相机权限");
				// Any failure to open or configure the camera, including a missing permission,
				// ends the screen.
				finish();
			}
		}
	}

	//在camera支持的预览分辨率中，选择不超过给定宽高且面积最大的一个
	private Camera.Size choosePreviewSize(int width, int height, Camera.Parameters parameters) {
		// Stays null when no supported size fits both bounds; when two sizes have the same area,
		// the first one found is kept.
		Camera.Size selectedSize = null;
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		for (Camera.Size size : previewSizes) {
			if (size.width <= width && size.height <= height) {
				if (null == selectedSize) {
					selectedSize = size;
				} else {
					int resultArea = selectedSize.width * selectedSize.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea) {
						selectedSize = size;
					}
				}
			}
		}
		return selectedSize;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_takePicture) {
			// A tap while idle starts the button's timer, and a tap while recording resets it.
			if (!recording) {
				recordButton.startTicking();
			} else {
				recordButton.reset();
			}
		}
	}
}
