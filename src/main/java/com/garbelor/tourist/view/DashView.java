/*
 * Fills the view with a row of solid rectangles, each the full view height, whose color, dash
 * width and minimum gap come from DashView styled attributes. onSizeChanged records the size.
 * onDraw then spreads the leftover width across the gaps, so the first dash starts at the left
 * edge and the last one ends at the right edge.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;

/**
 * 自定义虚线
 */

public class DashView extends View {

    private final Paint paint = new Paint();

    private int dashGap;// 点的间隔
    private int dashWidth;
    private int mWidth;
    private int mHeight;

    public DashView(Context context) {
        this(context, null);
    }

    public DashView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 3dp in pixels is the default gap and dash width when those attributes are absent.
        int defaultValue = Candy.INSTANCE.convertDpToPx(3);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DashView);
        int dashColor = arr.getColor(0, defaultValue);
        dashGap = arr.getDimensionPixelSize(1, defaultValue);
        dashWidth = arr.getDimensionPixelSize(2, defaultValue);
        arr.recycle();
        paint.setColor(dashColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 100, dash 6 and gap 6 give 8 dashes and a gap of (100 - 48) / 7 ≈ 7.43,
        // so the last dash ends at 7 × 13.43 + 6 ≈ 100. Before onSizeChanged the width is 0, so
        // nothing is drawn.
        int drawCount = mWidth / (dashWidth + dashGap);
        // 将剩余宽度平均分配到各个间隔中
        float newDashGap = (mWidth - (dashWidth * drawCount)) * 1f / (drawCount - 1);
        float xStart;
        float xEnd;
        for (int i = 0; i < drawCount; i++) {
            xStart = i * (dashWidth + newDashGap);
            xEnd = xStart + dashWidth;
            canvas.drawRect(xStart, 0, xEnd, mHeight, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }
}
