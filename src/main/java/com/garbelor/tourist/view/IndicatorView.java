/*
 * Shows a horizontal row of small dot images, one per item, with one dot drawn using the selected
 * drawable. reset rebuilds the dots for a given count and selected index. select only swaps
 * drawables on the dots that the last reset created. Both methods take the normal and selected
 * resources on every call.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garbelor.tourist.Candy;

import java.util.ArrayList;
import java.util.List;

/**
 * 指示点
 */

public class IndicatorView extends LinearLayout {
    private final List<ImageView> dotList = new ArrayList<>();
    /**
     * 6dp in pixels, used for each dot's width and height, its right margin and the row's left
     * padding, so the space before the first dot matches the gaps between dots.
     */
    private final int size;// 点大小
    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.size = Candy.INSTANCE.convertDpToPx(6);
        setPadding(size, 0, 0, 0);
    }

    /**
     * 根据总数创建dot点
     * @param count 总数
     * @param cur   当前激活点
     */
    public void reset(int count, int cur, int normalRes, int selectRes) {
        if (count < 0) {
            count = 0;
        }
        // A cur equal to count matches no index, so every dot then shows the normal drawable.
        if (cur > count) {
            cur = count;
        }
        dotList.clear();
        removeAllViewsInLayout();
        // A count of one or fewer gets no dots, and the resulting empty list makes select do
        // nothing.
        if (count > 1) {
            // One LayoutParams instance is shared by all the dots.
            LayoutParams lpDot = new LayoutParams(size, size);
            lpDot.setMargins(0, 0, size, 0);
            for (int i = 0; i < count; i++) {
                ImageView vDot = new ImageView(getContext());
                vDot.setLayoutParams(lpDot);
                vDot.setImageResource(i == cur ? selectRes : normalRes);
                dotList.add(vDot);
                addView(vDot);
            }
        }
    }

    /**
     * 选择当前激活项目
     * @param pos   指定位置项目
     */
    public void select(int pos, int normalRes, int selectRes) {
        if (dotList.isEmpty()) {
            return;
        }
        // Positions wrap by modulo: with 5 dots, pos 7 selects dot 2. A negative pos matches no
        // index, so all dots show the normal drawable.
        int cur = pos % dotList.size();
        for (int i = 0; i < dotList.size(); i++) {
            ImageView vDot = dotList.get(i);
            vDot.setImageResource(i == cur ? selectRes : normalRes);
        }
    }
}
