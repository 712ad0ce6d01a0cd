/*
 * Two fields carry the state: opened is the logical value and progress the drawn thumb position.
 * setOpened sets both at once, toggleSwitch sets opened and animates progress, and onDraw reads
 * only progress. A finished tap either toggles directly or, with a listener, asks the listener and
 * leaves the state alone until toggleSwitch or setOpened is called.
 */
package com.garbelor.tourist.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garbelor.tourist.R;

/**
 * An on/off switch. A tap toggles it, unless an OnStateChangedListener is set: then the tap only
 * asks the listener (toggleToOn / toggleToOff), which sets the state with toggleSwitch once it
 * has done its work. Click listeners run after the tap. It starts as the layout's android:checked says.
 */
public class SwitchView extends View {

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int colorOn;
    private final int colorOff = 0xFFE3E3E3;
    private boolean opened;
    /** Thumb position, 0 at the off end and 1 at the on end. */
    private float progress;
    private ValueAnimator animator;
    private OnStateChangedListener listener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The on colour comes from the app's colorPrimary resource.
        colorOn = ContextCompat.getColor(context, R.color.colorPrimary);
        setClickable(true);
        // Reads android:checked from the layout; with null attrs, the default of false is used.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.checked});
        setOpened(a.getBoolean(0, false));
        a.recycle();
    }

    public boolean isOpened() {
        return opened;
    }

    /** Sets the state at once, without animation and without asking the listener. */
    public void setOpened(boolean opened) {
        // A running animation is stopped so that its later updates cannot overwrite progress.
        if (animator != null) animator.cancel();
        this.opened = opened;
        progress = opened ? 1f : 0f;
        invalidate();
    }

    /** Moves the switch to the given state with a short animation. */
    public void toggleSwitch(boolean open) {
        if (animator != null) animator.cancel();
        // isOpened reports the target state at once, before the animation ends.
        opened = open;
        // Starts from the current position, so a reversal mid-animation continues from where the
        // thumb is; going from 0.4 back to 0 still takes the full 200 ms.
        animator = ValueAnimator.ofFloat(progress, open ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // Only the finger-up acts; returning true for every event keeps the gesture coming to this
        // view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                // The listener is asked for the opposite of the current state; opened does not
                // change here.
                if (opened) listener.toggleToOff(this);
                else listener.toggleToOn(this);
            } else {
                toggleSwitch(!opened);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Prefers 51 by 31 dp; resolveSize lets the parent's EXACTLY size, or a smaller AT_MOST
        // size, win.
        setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
                resolveSize((int) (31 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float radius = h / 2f;

        // The track colour flips when the thumb passes halfway.
        paint.setColor(progress >= 0.5f ? colorOn : colorOff);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        float inset = h * 0.06f;
        float thumbRadius = radius - inset;
        // The thumb centre runs from left + radius to left + w - radius. At density 3, a 153 by 93
        // px view gives 46.5 at progress 0 and 106.5 at progress 1.
        float cx = left + radius + (w - h) * progress;
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }
}
