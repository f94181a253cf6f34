/*
 * Splits each vertical drag between scrolling this layout itself, which moves the header out of
 * view, and passing the events to the children. dispatchTouchEvent makes that choice on every
 * move. When the layout takes over, the children get one ACTION_CANCEL; when the content should
 * scroll again, they get a synthetic ACTION_DOWN so they begin a fresh gesture. The scroll
 * position stays within 0..getMaxScrollY(), which is enforced in setMaxScrollY, onLayout, the drag
 * itself and computeScroll. Flings and closeupHeader both run through the OverScroller, which
 * computeScroll advances frame by frame.
 */
package com.valnerio.sdk.widget.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * A vertical layout of a header (the first child) above scrolling content (the other children,
 * each as tall as this layout). A drag first scrolls the header away, up to maxScrollY, and then
 * goes on in the content; dragging down scrolls the content back to its top before the header
 * comes back.
 */
public class ScrollableLayout extends ViewGroup {
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Created lazily on the first event and recycled in onDetachedFromWindow.
     */
    private VelocityTracker velocityTracker;
    private CanScrollVerticallyDelegate canScrollVerticallyDelegate;
    /** Set by setMaxScrollY; 0 or less means the header's height. */
    private int maxScrollY;
    /**
     * downY is used only for the touch-slop check; lastY is the base for the per-move delta.
     */
    private float downY;
    private float lastY;
    private boolean dragging;
    /** This layout scrolled during the current drag. */
    private boolean selfScrolling;
    /** The children got ACTION_CANCEL and need a new ACTION_DOWN before more events. */
    private boolean childrenCancelled;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        this.canScrollVerticallyDelegate = delegate;
    }

    public void setMaxScrollY(int maxScrollY) {
        this.maxScrollY = maxScrollY;
        // Clamps right away, so a smaller limit takes effect without waiting for a layout pass.
        if (getScrollY() > getMaxScrollY()) {
            scrollTo(0, getMaxScrollY());
        }
    }

    /**
     * Scrolls the header fully away, so the content takes the whole layout.
     */
    public void closeupHeader() {
        // Stops any running fling first, so the animation starts from the current position; e.g.
        // scrollY 40 with a maximum of 200 animates by 160.
        scroller.forceFinished(true);
        int y = getScrollY();
        scroller.startScroll(0, y, 0, getMaxScrollY() - y);
        postInvalidateOnAnimation();
    }

    private int getMaxScrollY() {
        if (maxScrollY > 0) {
            return maxScrollY;
        }
        View header = getChildCount() > 0 ? getChildAt(0) : null;
        // A missing or GONE header gives 0, so the layout cannot scroll. Before the first measure
        // pass the measured height is also 0.
        return header == null || header.getVisibility() == GONE ? 0 : header.getMeasuredHeight();
    }

    private boolean canContentScroll(int direction) {
        return canScrollVerticallyDelegate != null && canScrollVerticallyDelegate.canScrollVertically(direction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, horizontalPadding, child.getLayoutParams().width);
            // The header is measured at its natural height. Every other child gets exactly the
            // padded height, so each one fills the layout, and together they stand taller than the
            // layout, which is what scrolling reveals.
            int childHeightSpec = i == 0
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
            child.measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children are stacked top to bottom, so the content starts below the header and comes
            // into view only as scrollY grows.
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
        // A relayout can shrink the header, so the position is clamped to the new range.
        if (getScrollY() > getMaxScrollY()) {
            scrollTo(0, getMaxScrollY());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling, so the finger catches the moving header.
                // Returning true keeps the rest of the gesture coming here even when no child
                // takes the DOWN.
                scroller.forceFinished(true);
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                selfScrolling = false;
                childrenCancelled = false;
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE: {
                velocityTracker.addMovement(ev);
                float y = ev.getY();
                if (!dragging) {
                    // Within the slop, events pass to the children unchanged, so taps and clicks
                    // still work.
                    if (Math.abs(y - downY) <= touchSlop) {
                        return super.dispatchTouchEvent(ev);
                    }
                    dragging = true;
                    // The drag starts from here, so the slop distance is not applied as a jump.
                    lastY = y;
                }
                // Positive when the finger moves up.
                int dy = (int) (lastY - y);
                // The int cast truncates, and lastY is left unchanged, so small moves add up: from
                // lastY 100, y 99.6 gives dy 0, then y 98.9 gives dy 1.
                if (dy == 0) {
                    return childrenCancelled || super.dispatchTouchEvent(ev);
                }
                lastY = y;
                int scrollY = getScrollY();
                // A move up scrolls the layout while the header is still partly visible. A move
                // down scrolls it only while the header is partly hidden and the content is
                // already at its top.
                boolean scrollSelf = dy > 0 ? scrollY < getMaxScrollY() : scrollY > 0 && !canContentScroll(-1);
                if (scrollSelf) {
                    // The children are cancelled only once per takeover, so they see a single
                    // ACTION_CANCEL.
                    if (!childrenCancelled) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        childrenCancelled = true;
                    }
                    selfScrolling = true;
                    // The result is clamped, and the rest of the move is dropped: at scrollY 190
                    // with a maximum of 200 and dy 30 the layout stops at 200, and the content
                    // does not get the remaining 20.
                    scrollTo(0, Math.max(0, Math.min(getMaxScrollY(), scrollY + dy)));
                    return true;
                }
                selfScrolling = false;
                if (childrenCancelled) {
                    // After a cancel, the children need a DOWN at the current point before more
                    // MOVEs make sense, so one is synthesized here.
                    MotionEvent down = MotionEvent.obtain(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    super.dispatchTouchEvent(down);
                    down.recycle();
                    childrenCancelled = false;
                }
                return super.dispatchTouchEvent(ev);
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.addMovement(ev);
                // The children were cancelled, so the UP is not forwarded to them.
                if (childrenCancelled) {
                    // A fling starts only if the drag ended while the layout itself was scrolling,
                    // and only on a real UP, never on a CANCEL.
                    if (selfScrolling && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        int velocityY = (int) velocityTracker.getYVelocity();
                        if (Math.abs(velocityY) > minFlingVelocity) {
                            // The velocity is negated because a finger moving up has a negative y
                            // velocity but must raise scrollY; the fling is bounded to
                            // 0..getMaxScrollY().
                            scroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 0, getMaxScrollY());
                            postInvalidateOnAnimation();
                        }
                    }
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            default:
                // Other actions, such as extra pointers, are swallowed while the children are
                // cancelled.
                return childrenCancelled || super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Clamped again because the maximum can change while a fling is running.
            scrollTo(0, Math.max(0, Math.min(getMaxScrollY(), scroller.getCurrY())));
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
