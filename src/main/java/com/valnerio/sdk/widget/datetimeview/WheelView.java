/*
 * Vertical picker that maps a pixel scroll position to the index of the item in the middle. Touch
 * moves change the position through setPosition, which clamps it to the item range and rounds it
 * to currentItem. On release, snap or fling hands the rest of the motion to a Scroller. The
 * animator runnable reads the Scroller once per frame until it ends, and finishScrolling then
 * aligns the position exactly on the item. onDraw lays out the items around currentItem, offset by
 * position. scrollingPerformed pairs each onScrollingStarted with one onScrollingFinished.
 */
package com.valnerio.sdk.widget.datetimeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. The current item sits in the middle between two lines; dragging or
 * flinging always comes to rest on an item. A disabled wheel does not scroll.
 */
public class WheelView extends View {

    /**
     * The measured height holds this many rows. onDraw draws one extra row beyond them on each
     * side.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int ITEM_HEIGHT_DP = 40;
    private static final int TEXT_SIZE_SP = 15;
    private static final int MIN_WIDTH_DP = 48;
    private static final int SNAP_DURATION = 200;
    /**
     * Delay in milliseconds between animation frames, roughly one frame at 60 fps.
     */
    private static final int FRAME_DELAY = 16;

    private static final int COLOR_CURRENT = Color.parseColor("#333333");
    private static final int COLOR_OTHER = Color.parseColor("#999999");
    private static final int COLOR_LINE = Color.parseColor("#E5E5E5");

    private AbstractWheelAdapter adapter;
    /**
     * Kept within 0 to count - 1 while there are items, and 0 when there are none.
     */
    private int currentItem;
    /** Scroll position in pixels: item i is centred at i * itemHeight. */
    private float position;

    private final int itemHeight;
    private final int minWidth;
    private final TextPaint textPaint;
    private final Paint linePaint;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float downY;
    private float lastY;
    private boolean dragging;
    /**
     * Set when a drag starts and cleared by finishScrolling or stopScrolling, so listeners get at
     * most one finished call per started call.
     */
    private boolean scrollingPerformed;

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /**
     * The Scroller only computes positions, so this runnable applies them each frame and reposts
     * itself until the Scroller reports it is done.
     */
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            setPosition(scroller.getCurrY());
            if (scroller.isFinished()) {
                finishScrolling();
            } else {
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // The + 0.5f rounds to the nearest pixel: at density 2.75, 40 dp gives 110.0, so
        // itemHeight is 110.
        itemHeight = (int) (ITEM_HEIGHT_DP * density + 0.5f);
        minWidth = (int) (MIN_WIDTH_DP * density + 0.5f);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        linePaint = new Paint();
        linePaint.setColor(COLOR_LINE);
        // Keeps the divider lines at least one pixel thick on low-density screens.
        linePaint.setStrokeWidth(Math.max(1f, density));

        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Sets (or re-reads, after its data changed) the items. The current item is kept when it still
     * exists, otherwise it moves to the last item.
     */
    public void setViewAdapter(AbstractWheelAdapter adapter) {
        this.adapter = adapter;
        // Re-clamps the current index against the new count: with currentItem 30 and an adapter of
        // 28 items, it becomes 27.
        setCurrentItem(currentItem);
        requestLayout();
    }

    public void setCurrentItem(int index) {
        // Cancels a running fling or snap first; otherwise the animator would overwrite the
        // position set here.
        stopScrolling();
        int count = getItemsCount();
        // Both clamps are needed in this order. With no items, count - 1 is -1, and the second
        // check brings the index back to 0.
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        currentItem = index;
        position = index * itemHeight;
        invalidate();
    }

    /**
     * Index from 0 of the item in the middle.
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * A listener added twice is called twice.
     */
    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getMaxPosition() {
        // The last item's centre: 12 items at itemHeight 110 give 1210. With no items this is 0.
        return Math.max(0, getItemsCount() - 1) * itemHeight;
    }

    private void setPosition(float newPosition) {
        position = Math.max(0, Math.min(newPosition, getMaxPosition()));
        int count = getItemsCount();
        if (count > 0) {
            // Rounds to the nearest item: position 165 at itemHeight 110 gives 1.5, which rounds
            // to item 2.
            currentItem = Math.max(0, Math.min(Math.round(position / itemHeight), count - 1));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = minWidth + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size unless the parent's spec gives an exact size or a
        // smaller limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // half is 3, so one row past the visible two on each side is drawn, and an item sliding in
        // at an edge appears before its centre enters the view.
        int half = VISIBLE_ITEMS / 2 + 1;
        int first = Math.max(0, currentItem - half);
        int last = Math.min(count - 1, currentItem + half);
        float textWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float centerX = getPaddingLeft() + textWidth / 2f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = first; i <= last; i++) {
            // Offset of item i from the centre line: with position 165 and itemHeight 110, item 2
            // is drawn 55 px below centre.
            float y = centerY + i * itemHeight - position;
            float distance = Math.abs(y - centerY) / itemHeight;
            // Opacity fades by 30% per item of distance, with a floor of 30%: distance 0 gives
            // 255, distance 1 gives 178, and anything from about 2.33 on gives 76.
            int alpha = (int) (255 * Math.max(0.3f, 1f - distance * 0.3f));
            if (!isEnabled()) {
                alpha /= 2;
            }
            // setColor also resets the alpha from the opaque colour, so setAlpha must come after
            // it.
            textPaint.setColor(i == currentItem ? COLOR_CURRENT : COLOR_OTHER);
            textPaint.setAlpha(alpha);
            CharSequence text = adapter.getItemText(i);
            if (text == null) {
                continue;
            }
            text = TextUtils.ellipsize(text, textPaint, textWidth, TextUtils.TruncateAt.END);
            // ascent is negative and descent positive, so this shift puts the middle of the glyphs
            // on y.
            float baseline = y - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, 0, text.length(), centerX, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled or empty wheel pass touches on to its parent.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling; the finger takes over the same scroll.
                scroller.forceFinished(true);
                removeCallbacks(animator);
                downY = event.getY();
                lastY = downY;
                dragging = false;
                // Stops a scrolling parent from taking over the vertical drag meant for the wheel.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Movement within the touch slop counts as a tap. The release then only snaps, and
                // no drag or start notification happens.
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                    startScrolling();
                }
                if (dragging) {
                    // A finger moving up lowers y and raises position, bringing later items into
                    // the middle.
                    setPosition(position + (lastY - y));
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, capped at the system maximum. A positive
                    // value means the finger moved down.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        fling(velocity);
                    } else {
                        snap();
                    }
                } else {
                    // A tap that stopped a fling can leave position between items with
                    // scrollingPerformed still set; snap settles it and only then tells the
                    // listeners.
                    snap();
                }
                recycleTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                snap();
                recycleTracker();
                break;
        }
        return true;
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Cleared so the next gesture must cross the touch slop again before it drags.
        dragging = false;
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            // Iterates over a copy, so a listener that adds another listener during the callback
            // does not break the loop.
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void fling(float velocity) {
        int start = Math.round(position);
        // The velocity is negated because a downward finger motion must lower the position. The
        // range 0 to getMaxPosition stops the fling at the first and last items.
        scroller.fling(0, start, 0, (int) -velocity, 0, 0, 0, getMaxPosition());
        // The fling ends on an item, not between two.
        int target = Math.round((float) scroller.getFinalY() / itemHeight) * itemHeight;
        // A fling whose natural end is 530 px at itemHeight 110 rounds to 4.8, so it is set to end
        // at item 5, which is 550 px.
        scroller.setFinalY(Math.max(0, Math.min(target, getMaxPosition())));
        removeCallbacks(animator);
        postDelayed(animator, FRAME_DELAY);
    }

    private void snap() {
        int start = Math.round(position);
        // currentItem was already rounded by setPosition, so the snap goes to the nearest item.
        int target = currentItem * itemHeight;
        if (start == target) {
            // Nothing to animate, but the listeners still need their finished call if a drag had
            // started.
            finishScrolling();
            return;
        }
        scroller.startScroll(0, start, 0, target - start, SNAP_DURATION);
        removeCallbacks(animator);
        postDelayed(animator, FRAME_DELAY);
    }

    private void finishScrolling() {
        // Puts the position exactly on the item, dropping any pixel fraction the Scroller or the
        // drag left.
        position = currentItem * itemHeight;
        invalidate();
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    /**
     * Stops any movement without telling the listeners (used when the item is set from code).
     */
    private void stopScrolling() {
        scroller.forceFinished(true);
        removeCallbacks(animator);
        // Clearing the flag means a move started from code reports no onScrollingFinished.
        scrollingPerformed = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Redraws because onDraw halves every item's alpha while the wheel is disabled.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Posted frames are dropped after detaching, so an unfinished scroll is completed here to
        // align the position and send the finished call.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            removeCallbacks(animator);
            finishScrolling();
        }
    }
}
