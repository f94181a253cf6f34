/*
 * Clips the normal ImageView drawing to an oval or a rounded rectangle that fits inside the
 * padding. The shape is read once from XML attributes in the constructor. onDraw rebuilds the
 * reused path on every frame from the current size and padding, so the clip follows size changes
 * without any other bookkeeping.
 */
package com.valnerio.sdk.widget.rounded;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.valnerio.sdk.R;

/**
 * ImageView that draws its image inside rounded corners (riv_corner_radius) or an oval
 * (riv_oval), whatever the source: resource, bitmap or Glide.
 */
public class RoundedImageView extends AppCompatImageView {
    /**
     * Radius in pixels from riv_corner_radius; when it is 0 or less and oval is false, onDraw does
     * no clipping at all.
     */
    private float cornerRadius;
    private boolean oval;
    /**
     * Path and rect are reused and reset in onDraw, so drawing allocates nothing per frame.
     */
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // defStyleAttr is passed on, so a theme style can supply the attributes as well as the XML
        // tag.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyleAttr, 0);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0f);
        oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!oval && cornerRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The clip area is the view minus its padding, e.g. 100x100 with 10 px padding on each
        // side gives (10,10,90,90).
        clipRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        clipPath.reset();
        if (oval) {
            clipPath.addOval(clipRect, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        // Saving and restoring to the count keeps the clip from affecting anything drawn on this
        // canvas afterwards.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
