/*
 * A MediaLoader limited to the image media type, with its own name for the combined folder.
 */
package com.valnerio.sdk.widget.media.data;

import android.content.Context;

import com.valnerio.sdk.R;
import com.valnerio.sdk.widget.media.entity.Media;

/**
 * 只读取图片
 */
public class ImageLoader extends MediaLoader {

	public ImageLoader(Context context, DataCallback callback) {
		super(context, callback, R.string.media_all_images, Media.TYPE_IMAGE);
	}
}
