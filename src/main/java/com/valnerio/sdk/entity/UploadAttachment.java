/*
 * One attachment being uploaded: type, content, key, local path, progress, a cancel flag, the
 * resulting Attachment, and a progress view.
 */
package com.valnerio.sdk.entity;

import android.view.View;

import java.io.Serializable;

public class UploadAttachment implements Serializable {

	private static final long serialVersionUID = 4426700597360848338L;

	public String type;
	public String content;
	public String key;
	public String localUrl;

	public String ulProgress;
	/**
	 * Volatile, so a cancel set on one thread is seen by a thread that reads the flag.
	 */
	public volatile boolean isCancel = false;
	public Attachment attachment;
	/**
	 * Transient, so the view is dropped when the object is serialized.
	 */
	public transient View tvProgress;
}
