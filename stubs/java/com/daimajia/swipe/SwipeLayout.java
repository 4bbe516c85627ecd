// Stand-in for the swipe library's com.daimajia.swipe.SwipeLayout (not served here): a FrameLayout
// whose surface view (its last child) is dragged sideways to reveal the bottom view given to
// addDrag on the right edge; released past half way it opens, else it closes.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /** LayDown: the bottom view waits under the surface. PullOut: it slides in beside it. */
    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * Only the right edge exists in this stub. The library's DragEdge also has Left, Top and
     * Bottom.
     */
    public enum DragEdge {
        Right
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private ShowMode mShowMode = ShowMode.PullOut;
    private boolean mSwipeEnabled = true;
    private View mBottomView;

    /** How far the surface is moved to the left, 0 (closed) .. bottom view width (open). */
    private int mOffset;
    private float mDownX;
    private float mDownY;
    private int mDownOffset;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    /** The view is revealed when the surface is dragged away from the edge. */
    public void addDrag(DragEdge edge, View bottomView) {
        // The direct child holding the view is what moves.
        View child = bottomView;
        while (child.getParent() != this) {
            child = (View) child.getParent();
        }
        mBottomView = child;
        requestLayout();
    }

    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Jumps straight to the open position, unlike the library's open(), which slides the surface
     * there smoothly.
     */
    public void open() {
        setOffset(getDragDistance());
    }

    public void close() {
        setOffset(0);
    }

    private int getDragDistance() {
        return mBottomView == null ? 0 : mBottomView.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBottomView == null) {
            return;
        }
        int edge = right - left - getPaddingRight();
        int width = mBottomView.getMeasuredWidth();
        int start = mShowMode == ShowMode.PullOut ? edge : edge - width;
        mBottomView.layout(start, mBottomView.getTop(), start + width, mBottomView.getBottom());
        mOffset = Math.min(mOffset, width);
        applyOffset();
    }

    private void applyOffset() {
        getSurfaceView().setTranslationX(-mOffset);
        mBottomView.setTranslationX(mShowMode == ShowMode.PullOut ? -mOffset : 0);
    }

    private void setOffset(int offset) {
        int previous = mOffset;
        mOffset = Math.max(0, Math.min(offset, getDragDistance()));
        if (mBottomView == null || mOffset == previous) {
            return;
        }
        applyOffset();
        for (SwipeListener listener : mListeners) {
            listener.onUpdate(this, -mOffset, 0);
        }
        if (mOffset == 0) {
            for (SwipeListener listener : mListeners) {
                listener.onClose(this);
            }
        } else if (mOffset == getDragDistance()) {
            for (SwipeListener listener : mListeners) {
                listener.onOpen(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || mBottomView == null) {
            return false;
        }
        track(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || mBottomView == null) {
            return super.onTouchEvent(ev);
        }
        track(ev);
        return true;
    }

    /** Follows one gesture; a mostly sideways move beyond the touch slop becomes a drag. */
    private void track(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mDragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    for (SwipeListener listener : mListeners) {
                        if (mDownOffset == 0) {
                            listener.onStartOpen(this);
                        } else {
                            listener.onStartClose(this);
                        }
                    }
                }
                if (mDragging) {
                    setOffset(mDownOffset - (int) dx);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    for (SwipeListener listener : mListeners) {
                        listener.onHandRelease(this, mVelocityTracker.getXVelocity(),
                                mVelocityTracker.getYVelocity());
                    }
                    // Only the half-way position decides here. The velocity goes to listeners but,
                    // unlike in the library, a fast fling cannot open or close the view on its
                    // own.
                    if (mOffset * 2 > getDragDistance()) {
                        open();
                    } else {
                        close();
                    }
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            default:
                break;
        }
    }
}
