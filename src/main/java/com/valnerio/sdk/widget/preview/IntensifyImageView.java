/*
 * Shows one local image through a single matrix that fitImage rebuilds and the gestures then
 * modify. setImage decodes and reads EXIF rotation on a new thread, then posts the result to the
 * main thread. fitImage centres and fits the rotated bitmap and records baseScale. zoomBy clamps
 * the scale between 1 and 4 times baseScale, and fixBounds runs after each pan or zoom so an image
 * never drifts off-centre or leaves gaps.
 */
package com.valnerio.sdk.widget.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;

/**
 * 图片查看：双指缩放、双击放大/还原、拖动。大图按屏幕尺寸降采样后解码（后台线程），
 * 并按 EXIF 方向摆正。
 */
public class IntensifyImageView extends View implements IntensifyImage {
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private ScaleType scaleType = ScaleType.FIT_AUTO;
	private Bitmap bitmap;
	private int rotation;
	private String loadingPath;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF bounds = new RectF();
	private float baseScale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public IntensifyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed so the detector goes on to report scroll and
				// double-tap for the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				fixBounds();
				invalidate();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1% margin absorbs float error, so an image still at the fitted scale zooms
				// in rather than resetting.
				if (currentScale() > baseScale * 1.01f) {
					fitImage();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		fitImage();
	}

	@Override
	public void setImage(final String path) {
		loadingPath = path;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The pixel budget is four screens: on a 1080x1920 display that is 8,294,400 pixels.
		final int maxPixels = dm.widthPixels * dm.heightPixels * 4;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap decoded = decode(path, maxPixels);
				final int degrees = readRotation(path);
				// The main looper, not View.post, so a view not yet attached still gets it.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A later setImage wins.
						if (path == null ? loadingPath != null : !path.equals(loadingPath)) {
							return;
						}
						// Bitmap and rotation are set together on the main thread, so fitting and
						// drawing never mix two images.
						bitmap = decoded;
						rotation = degrees;
						fitImage();
					}
				});
			}
		}).start();
	}

	/**
	 * Decodes with the power-of-two sample size that keeps the bitmap within maxPixels and the
	 * 4096 px texture limit. null when the file cannot be decoded.
	 */
	private static Bitmap decode(String path, int maxPixels) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass fills only outWidth and outHeight; an unreadable file leaves them
		// non-positive.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For a 4000x3000 file with a budget of 8,294,400, sample 1 gives 12,000,000 pixels, which
		// is too many, and sample 2 gives 2000x1500, so the loop stops. The long cast keeps the
		// product from overflowing int.
		while ((long) (options.outWidth / sample) * (options.outHeight / sample) > maxPixels
				|| options.outWidth / sample > 4096 || options.outHeight / sample > 4096) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static int readRotation(String path) {
		if (path == null) {
			return 0;
		}
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees; flipped or missing orientations draw
			// unrotated.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Whole image in the view, centred (FIT_AUTO). */
	private void fitImage() {
		matrix.reset();
		if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
			// At 90 or 270 degrees the sides swap on screen, so a 4000x3000 bitmap fits as
			// 3000x4000.
			float bw = rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
			float bh = rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
			// Post-multiplication applies these in order: centre on the origin, rotate, scale,
			// then move to the view centre.
			matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
			matrix.postRotate(rotation);
			// The smaller ratio fits both axes: a 3000x4000 image in 1080x1920 gives min(0.36,
			// 0.48) = 0.36.
			baseScale = Math.min(getWidth() / bw, getHeight() / bh);
			matrix.postScale(baseScale, baseScale);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		invalidate();
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Taking the length of the x column keeps the scale right under a 90 or 270 rotation,
		// where MSCALE_X alone is zero.
		return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		if (bitmap == null) {
			return;
		}
		float scale = currentScale();
		// With baseScale 0.5 and a current scale of 1.8, a factor of 2 asks for 3.6 but gets 2.0.
		// That is applied as the ratio 2.0/1.8 around the focus point.
		float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		fixBounds();
		invalidate();
	}

	/** Centres an axis smaller than the view and keeps a larger one from leaving gaps. */
	private void fixBounds() {
		if (bitmap == null) {
			return;
		}
		bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Maps the bitmap rectangle through the matrix to get its on-screen box, rotation
		// included.
		matrix.mapRect(bounds);
		float dx = 0;
		float dy = 0;
		// An axis no larger than the view is centred; a larger one shifts only when an edge has
		// pulled inside the view.
		if (bounds.width() <= getWidth()) {
			dx = getWidth() / 2f - bounds.centerX();
		} else if (bounds.left > 0) {
			dx = -bounds.left;
		} else if (bounds.right < getWidth()) {
			dx = getWidth() - bounds.right;
		}
		if (bounds.height() <= getHeight()) {
			dy = getHeight() / 2f - bounds.centerY();
		} else if (bounds.top > 0) {
			dy = -bounds.top;
		} else if (bounds.bottom < getHeight()) {
			dy = getHeight() - bounds.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = scaleDetector.onTouchEvent(event);
		// The compound |= evaluates both sides, so the gesture detector still sees events the
		// scale detector handled.
		handled |= gestureDetector.onTouchEvent(event);
		return handled || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}
}
