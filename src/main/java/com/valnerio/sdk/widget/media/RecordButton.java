/*
 * Draws a round record button whose red arc grows clockwise from the top over a fixed 30-second
 * linear animation. The ticking flag drives both drawing and callbacks: startTicking and reset
 * each act only when it is in the other state. The animator's end listener routes a timeout
 * through reset, so the limit behaves like a manual stop. Detaching cancels the animation and
 * clears the flag without calling stopRecording.
 */
package com.valnerio.sdk.widget.media;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 圆形录制按钮，录制时外圈显示进度。startTicking 开始并回调 startRecording；
 * reset 停止并回调 stopRecording（只在录制中），到达最长时长时自动 reset。
 */
public class RecordButton extends View {
	/** 最长录制时长（毫秒） */
	private static final long MAX_DURATION = 30 * 1000;

	public interface RecordInterface {
		void startRecording();

		void stopRecording();
	}

	private RecordInterface recordInterface;
	private boolean ticking = false;
	private float progress = 0f;
	private ValueAnimator animator;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setContentDescription("录制");
	}

	public void setRecordInterface(RecordInterface recordInterface) {
		this.recordInterface = recordInterface;
	}

	public void startTicking() {
		if (ticking) {
			return;
		}
		// Because a second start returns early, startRecording fires once until the next reset.
		ticking = true;
		progress = 0f;
		setContentDescription("停止");
		if (recordInterface != null) {
			recordInterface.startRecording();
		}
		// Each session gets a new animator, and progress runs 0 to 1, so 15 seconds in the arc
		// covers 180 degrees.
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(MAX_DURATION);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Reached the maximum; reset does nothing after a manual stop.
				reset();
			}
		});
		animator.start();
		invalidate();
	}

	public void reset() {
		if (!ticking) {
			return;
		}
		// The flag is cleared before cancelling and before the callback, so any reset re-entered
		// from there returns early.
		ticking = false;
		cancelAnimator();
		progress = 0f;
		setContentDescription("录制");
		invalidate();
		if (recordInterface != null) {
			recordInterface.stopRecording();
		}
	}

	private void cancelAnimator() {
		if (animator != null) {
			ValueAnimator old = animator;
			animator = null;
			// Listeners are removed before cancel because ValueAnimator.cancel also delivers
			// onAnimationEnd, which would call reset again.
			old.removeAllListeners();
			old.removeAllUpdateListeners();
			old.cancel();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The screen is gone: stop the clock without calling back.
		ticking = false;
		cancelAnimator();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is half the shorter side and the ring is 12% of it. For a 100 px view the
		// radius is 50, the ring is 6, and the circle sits at 47, so the ring's outer edge touches
		// the bounds.
		float radius = Math.min(cx, cy);
		float ring = radius * 0.12f;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ring);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, radius - ring / 2, paint);
		if (ticking) {
			paint.setColor(Color.RED);
			rect.set(cx - radius + ring / 2, cy - radius + ring / 2, cx + radius - ring / 2, cy + radius - ring / 2);
			// The arc starts at -90 degrees, which is twelve o'clock, so progress 0.25 sweeps 90
			// degrees.
			canvas.drawArc(rect, -90, 360 * progress, false, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		// This leaves one ring width of gap between fill and ring; with radius 50 and ring 6,
		// inner is 38.
		float inner = radius - ring * 2;
		if (ticking) {
			// A square while recording, the usual "stop" sign.
			float half = inner * 0.6f;
			rect.set(cx - half, cy - half, cx + half, cy + half);
			canvas.drawRoundRect(rect, half * 0.2f, half * 0.2f, paint);
		} else {
			canvas.drawCircle(cx, cy, inner, paint);
		}

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(inner * 0.45f);
		String label = ticking ? "停止" : "录制";
		// Ascent is negative, so subtracting half of descent plus ascent centres the text
		// vertically on cy.
		canvas.drawText(label, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
