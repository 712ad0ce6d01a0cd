/*
 * ImageView that sizes itself from one side and a width:height ratio: in vertical mode the height
 * follows the width, and in horizontal mode the width follows the height. Ratios come from the
 * RatioView attributes or from set(); a zero in either falls back to normal ImageView measuring.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garbelor.tourist.R;

public class RatioImageView extends AppCompatImageView {
    private int widthRatio;
    private int heightRatio;
    private String orientation;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioView);
        widthRatio = typedArray.getInteger(3, 0);
        heightRatio = typedArray.getInteger(1, 0);
        orientation = typedArray.getString(2);
        // Absent or empty orientation defaults to vertical.
        if (TextUtils.isEmpty(orientation)) orientation = "vertical";
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio != 0 && widthRatio != 0) {
            if ("vertical".equals(orientation)) {
                int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
                int width = originalWidth;
                int height = (int) (width * 1f / widthRatio * heightRatio);
                setMeasuredDimension(originalWidth, height);
            } else if ("horizontal".equals(orientation)) {
                int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
                int height = originalHeight;
                // Height 300 with ratio 4:3 gives 300 / 3 * 4 = 400 wide.
                int width = (int) (height * 1f / heightRatio * widthRatio);
                setMeasuredDimension(width, originalHeight);
            } else {
                // Any orientation other than the two handled strings fails at measure time, not
                // when the attribute is read.
                throw new IllegalArgumentException("orientation [" + orientation + "] unhandled");
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Replaces both ratios and re-measures; passing 0 for either one restores plain ImageView
     * sizing.
     */
    public void set(int windowWidthRatio, int windowHeightRatio) {
        this.widthRatio = windowWidthRatio;
        this.heightRatio = windowHeightRatio;
        requestLayout();
    }
}
