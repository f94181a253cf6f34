/*
 * A MediaLoader limited to the video media type, with its own name for the combined folder.
 */
package com.valnerio.sdk.widget.media.data;

import android.content.Context;

import com.valnerio.sdk.R;
import com.valnerio.sdk.widget.media.entity.Media;

/**
 * 只读取视频
 */
public class VideoLoader extends MediaLoader {

	public VideoLoader(Context context, DataCallback callback) {
		super(context, callback, R.string.media_all_videos, Media.TYPE_VIDEO);
	}
}
