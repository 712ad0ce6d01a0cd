/*
 * ScrollView that can cap its height and reports its vertical scroll offset to a listener. Offsets
 * are reported on each touch event. After the finger lifts, a handler polls the offset every 5 ms
 * until two polls match, so the listener also sees the fling that follows. lastScrollY is shared
 * between the touch path and the polling handler.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.garbelor.tourist.R;

import java.lang.ref.WeakReference;

public class ScrollView2 extends ScrollView {
    private final MessageHandler handler = new MessageHandler(this);
    private final int maxHeight;
    private int lastScrollY;
    private OnScrollListener onScrollListener;

    public ScrollView2(Context context) {
        this(context, null);
    }

    public ScrollView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrollView2);
        // Pixel cap from the first ScrollView2 attribute; -1 when absent means no cap.
        maxHeight = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onScrollListener != null) {
            lastScrollY = getScrollY();
            onScrollListener.onScroll(lastScrollY);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Keep polling the scroll position while the fling settles.
                handler.sendMessageDelayed(handler.obtainMessage(), 5);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A cap of 400 px with a parent offering 600 turns the spec into AT_MOST 400; offers at or
        // under the cap pass through unchanged.
        super.onMeasure(widthMeasureSpec, maxHeight < 0 ? heightMeasureSpec
                : View.MeasureSpec.getSize(heightMeasureSpec) > maxHeight
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    public interface OnScrollListener {
        void onScroll(int y);
    }

    private static class MessageHandler extends Handler {
        /**
         * Held weakly so pending delayed messages do not keep a detached view alive.
         */
        private final WeakReference<ScrollView2> mHolder;

        MessageHandler(ScrollView2 view) {
            mHolder = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ScrollView2 view = mHolder.get();
            if (view == null) return;

            int scrollY = view.getScrollY();
            // Reposts only while the offset is still moving; the last poll reports the resting
            // offset and stops.
            if (view.lastScrollY != scrollY) {
                view.lastScrollY = scrollY;
                sendMessageDelayed(obtainMessage(), 5);
            }
            if (view.onScrollListener != null) {
                view.onScrollListener.onScroll(scrollY);
            }
        }
    }
}
