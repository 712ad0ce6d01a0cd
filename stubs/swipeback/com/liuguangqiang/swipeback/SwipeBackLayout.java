// Stand-in for SwipeBackLayout (com.liuguangqiang.swipeback, not served): drag the page from the left edge to finish its Activity.
package com.liuguangqiang.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one content view. A drag that starts at the left edge moves the content to the right;
 * released past the finish anchor it slides out and the Activity finishes, otherwise it slides
 * back. Every move is reported to the SwipeBackListener.
 */
public class SwipeBackLayout extends ViewGroup {

    /**
     * Only LEFT exists in this stub; the library's DragEdge also has TOP, RIGHT and BOTTOM.
     */
    public enum DragEdge { LEFT }

    public interface SwipeBackListener {
        /**
         * @param fractionAnchor offset / finish anchor, at most 1
         * @param fractionScreen offset / width
         */
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);
    }

    private final ViewDragHelper dragHelper;
    private DragEdge dragEdge = DragEdge.LEFT;
    private float finishAnchor;
    private boolean enablePullToBack = true;
    private SwipeBackListener listener;
    private int contentLeft;
    private boolean finished;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public void setFinishAnchor(float finishAnchor) {
        this.finishAnchor = finishAnchor;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        this.listener = listener;
    }

    public void setEnablePullToBack(boolean enablePullToBack) {
        this.enablePullToBack = enablePullToBack;
    }

    private float anchor() {
        return finishAnchor > 0 ? finishAnchor : getWidth() / 2f;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int cw = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cw, ch);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (child == content() ? contentLeft : 0);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enablePullToBack || dragEdge != DragEdge.LEFT || content() == null) return false;
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index out of range in multi-touch sequences
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enablePullToBack || dragEdge != DragEdge.LEFT || content() == null) return super.onTouchEvent(event);
        try {
            dragHelper.processTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void finishActivity() {
        if (finished) return;
        finished = true;
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        /**
         * This stub captures only drags that begin at the left edge, whereas the library's
         * callback captures the content wherever the drag starts while pulling back is enabled.
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // only edge drags capture (onEdgeDragStarted)
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            View content = content();
            if (content != null && (edgeFlags & ViewDragHelper.EDGE_LEFT) != 0) {
                dragHelper.captureChildView(content, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(getPaddingLeft(), Math.min(left, getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left - getPaddingLeft();
            if (listener != null && getWidth() > 0) {
                float fractionAnchor = Math.min(1f, contentLeft / anchor());
                float fractionScreen = Math.min(1f, contentLeft / (float) getWidth());
                listener.onViewPositionChanged(fractionAnchor, fractionScreen);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // The release velocity is ignored here, so only the offset against the anchor decides;
            // the library also finishes the page on a fast enough fling.
            int target = contentLeft >= anchor() ? getWidth() : getPaddingLeft();
            // finishing happens when the drag state turns idle (onViewDragStateChanged)
            if (dragHelper.settleCapturedViewAt(target, releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeBackLayout.this);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && getWidth() > 0 && contentLeft >= getWidth()) {
                finishActivity();
            }
        }
    }
}
