/*
 * Starts the activities that capture or pick images and videos for a BaseActivity, each with its
 * own request code so the activity's onActivityResult can tell the results apart. Taking a photo
 * and recording video first check the CAMERA permission through EasyPermissions, and return
 * without launching while the permission still has to be requested. openCamera stores the output
 * file path in imagePath, and the caller reads it back with getImagePath when the camera returns.
 */
package com.valnerio.sdk.utility;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.constants.CommonValue;
import com.valnerio.sdk.other.CameraVideoActivity;
import com.valnerio.sdk.other.PickerActivity;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 获取图片、视频
 */
public class MediaPicker {
	private BaseActivity activity;
	private String imagePath;

	public MediaPicker(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns false right after starting the permission request. The caller has to call again once
	 * the grant arrives under VALUE_CAMERA_CODE.
	 */
	private boolean checkCameraPermission(BaseActivity activity) {
		if (!EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA)) {
			EasyPermissions.requestPermissions(activity,
					"此应用程序需要访问您的相机，以便您可以拍照、视频。",
					CommonValue.VALUE_CAMERA_CODE,
					Manifest.permission.CAMERA);
			return false;
		}
		return true;
	}

	// 拍照获取图片
	public void openCamera() {
		if (!checkCameraPermission(activity)) {
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tempFile = TempFileManager.createCameraFile(System.currentTimeMillis() + ".jpg");
		// The camera app writes into this file. The path lives only on this instance, and
		// setImagePath lets a caller put it back.
		imagePath = tempFile.getPath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		activity.startActivityForResult(intent, CommonValue.REQUEST_CODE_CAMERA);
	}

	// 选择图片
	public void pickImage() {
		Intent pickerIntent = new Intent(activity, PickerActivity.class);
		pickerIntent.putExtra("select_mode", 100);
		pickerIntent.putExtra("max_select_size", 5242880L);
		pickerIntent.putExtra("max_select_count", 1);
		activity.startActivityForResult(pickerIntent, CommonValue.REQUEST_CODE_PHOTO);
	}

	public void pickMultipleImages() {
		Intent pickerIntent = new Intent(activity, PickerActivity.class);
		pickerIntent.putExtra("select_mode", 100);
		pickerIntent.putExtra("max_select_size", 5242880L);
		// Same mode and size cap as pickImage. Only the count differs: 1 there, 9 here.
		pickerIntent.putExtra("max_select_count", 9);
		activity.startActivityForResult(pickerIntent, CommonValue.REQUEST_CODE_PHOTO);
	}

	public void pickVideo() {
		Intent pickerIntent = new Intent(activity, PickerActivity.class);
		// Video uses mode 102, a larger size cap than the image pickers and its own request code.
		pickerIntent.putExtra("select_mode", 102);
		pickerIntent.putExtra("max_select_size", 188743680L);
		pickerIntent.putExtra("max_select_count", 1);
		activity.startActivityForResult(pickerIntent, CommonValue.REQUEST_CODE_VIDEO);
	}

	public void recordVideo() {
		if (!checkCameraPermission(activity)) {
			return;
		}
		Intent intent = new Intent(activity, CameraVideoActivity.class);
		activity.startActivityForResult(intent, CommonValue.REQUEST_CODE_CAMERA_VIDEO);
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
