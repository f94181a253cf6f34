/*
 * Shows images in ImageViews. Bitmaps come from an in-memory map of soft references keyed by URL,
 * or else are loaded on an AsyncTask through ImageUtils. display sets the placeholder, checks the
 * cache and tags the view with the URL. The task fills the cache and draws its result only if the
 * view's tag still equals that URL, so a reused view shows its newest request and not an older
 * one.
 */
package com.valnerio.sdk.utility;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {

	private Map<String, SoftReference<Bitmap>> cache;

	public AsyncImageLoader() {
		if (cache == null) {
			// Synchronized because loadBitmap puts entries from background threads while display
			// reads on the caller's thread.
			cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		}
	}

	// 在ImageView中显示图片，默认高清的
	public void display(ImageView imageView, String fileUrl, int defaultRes, boolean isVideo) {
		display(imageView, fileUrl, defaultRes, isVideo, true);
	}

	public void display(ImageView imageView, String fileUrl, int defaultRes, boolean isVideo, boolean isHighQuality) {
		if (imageView == null) {
			return;
		}

		Bitmap bitmap = null;
		imageView.setImageResource(defaultRes);

		// The GC may have cleared a soft reference. The dead entry is dropped and the image is
		// loaded again.
		if (cache.containsKey(fileUrl)) {
			bitmap = cache.get(fileUrl).get();
			if (null == bitmap) {
				cache.remove(fileUrl);
			}
		}
		if (bitmap == null) {
			// The tag records the view's latest URL, and onBitmapLoaded compares against it before
			// drawing.
			imageView.setTag(fileUrl);
			if (isHighQuality) {
				new BitmapLoadTask(imageView, isVideo, isHighQuality).execute(fileUrl);
			} else {
				new BitmapLoadTask(imageView, isVideo).execute(fileUrl);
			}
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {
		private ImageView imageView;
		private boolean isVideo;
		private boolean isHighQuality;
		private int width;
		private int height;
		private String url;

		/**
		 * Leaves width and height at zero, so loadBitmap takes the getBitmap branch.
		 */
		public BitmapLoadTask(ImageView imageView, boolean isVideo) {
			this.imageView = imageView;
			this.isVideo = isVideo;
		}

		public BitmapLoadTask(ImageView imageView, boolean isVideo, boolean isHighQuality) {
			this.imageView = imageView;
			this.isVideo = isVideo;
			this.isHighQuality = isHighQuality;
			// Sizes are read when the task is built. A view not yet laid out reports 0, which also
			// makes loadBitmap fall back to getBitmap.
			width = imageView.getWidth();
			height = imageView.getHeight();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			onBitmapLoaded(bitmap);
		}

		protected void onBitmapLoaded(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				if (imageView != null) {
					if (imageView.getTag() != null && imageView.getTag().equals(url)) {
						imageView.setImageBitmap(result);
					}
				}
			}
		}

		protected Bitmap loadBitmap(String... params) {
			Bitmap bitmap = null;
			url = params[0];
			if (isVideo) {
				bitmap = ImageUtils.getVideoThumbnail(url, 180, 120);
			} else if (isHighQuality && width != 0 && height != 0) {
				bitmap = ImageUtils.getNetworkBitmap(url, width, height);
			} else {
				bitmap = ImageUtils.getBitmap(url);
			}
			if (null != bitmap) {
				cache.put(url, new SoftReference<>(bitmap));
			}
			return bitmap;
		}
	}
}
