/*
 * Horizontal bar split into a filled part and an empty part whose widths follow a 0–100 progress
 * value; both children have zero width, so their layout weights alone share the full width.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garbelor.tourist.R;

public class ProgressLineView extends LinearLayout {

    private LayoutParams completedLp;
    private View vPartCompleted;
    private LayoutParams waitingLp;
    private View vPartWaiting;

    public ProgressLineView(Context context) {
        this(context, null);
    }

    public ProgressLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);

        completedLp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        vPartCompleted = new View(context);
        vPartCompleted.setBackgroundResource(R.drawable.progress_line_shape);
        vPartCompleted.setLayoutParams(completedLp);
        addView(vPartCompleted);

        waitingLp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        vPartWaiting = new View(context);
        vPartWaiting.setLayoutParams(waitingLp);
        addView(vPartWaiting);

        updateProgress(0);
    }

    public void updateProgress(int progress) {
        // Values outside 0–100 are ignored and the bar keeps its last split.
        if (progress < 0 || progress > 100) return;

        // Weights always sum to 100: progress 30 gives the filled part 30/100 and the empty part
        // 70/100 of the width.
        completedLp.weight = progress;
        waitingLp.weight = 100 - progress;
        requestLayout();
    }

}
