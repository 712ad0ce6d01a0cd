/*
 * FrameLayout whose height is derived from its width by a width:height ratio read from the
 * RatioView attributes, unless either ratio is 0 or ratio use has been switched off with
 * setUseRatio.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garbelor.tourist.R;

public class RatioFrameLayout extends FrameLayout {
    int heightRatio;
    int widthRatio;
    boolean useRatio = true;

    public RatioFrameLayout(Context context) {
        this(context, null);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioView);
        // Missing attributes give 0, which disables the ratio.
        widthRatio = typedArray.getInteger(3, 0);
        heightRatio = typedArray.getInteger(1, 0);
        typedArray.recycle();
    }

    public void setUseRatio(boolean useRatio) {
        this.useRatio = useRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (heightRatio != 0 && widthRatio != 0 && useRatio) {
            int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int width = originalWidth;
            // Width 1080 with ratio 16:9 gives 1080 / 16 * 9 = 607.5, truncated to 607.
            int height = (int) (width * 1f / widthRatio * heightRatio);

            int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            // Children get exact specs of the full width and the computed height rather than the
            // incoming specs.
            measureChildren(newWidthMeasureSpec, newHeightMeasureSpec);
            setMeasuredDimension(originalWidth, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
