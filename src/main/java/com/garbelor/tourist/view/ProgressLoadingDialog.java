/*
 * Builder keeps a title and a cancel flag. create() builds the whole view in code, with no layout
 * file: a vertical box with a rounded translucent background, a ProgressBar, and a white title
 * that is hidden when empty.
 */
package com.garbelor.tourist.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbelor.tourist.R;

/**
 * A small dark box with a spinner and a one-line title, shown while a request runs.
 */
public class ProgressLoadingDialog extends Dialog {

    /**
     * Private, so every instance comes from Builder.create().
     */
    private ProgressLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private boolean canCancel = true;

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setCancelable(boolean cc) {
            canCancel = cc;
            return this;
        }

        public ProgressLoadingDialog create() {
            ProgressLoadingDialog dialog = new ProgressLoadingDialog(mContext, R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            float density = mContext.getResources().getDisplayMetrics().density;
            // 16 dp, truncated to whole pixels; the title uses half of it as its top gap.
            int pad = (int) (16 * density);

            LinearLayout box = new LinearLayout(mContext);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            // At least 120 dp wide, so a short or missing title still gives a roomy box.
            box.setMinimumWidth((int) (120 * density));
            box.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            // In ARGB, alpha 0xCC (about 80%) over black.
            bg.setColor(0xCC000000);
            bg.setCornerRadius(8 * density);
            box.setBackgroundDrawable(bg);

            box.addView(new ProgressBar(mContext));
            TextView vTitle = new TextView(mContext);
            vTitle.setTextColor(Color.WHITE);
            vTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            vTitle.setPadding(0, pad / 2, 0, 0);
            vTitle.setText(mTitle);
            // A null or zero-length title leaves only the spinner.
            vTitle.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
            box.addView(vTitle);

            dialog.setContentView(box);
            dialog.setCancelable(canCancel);
            // A touch outside never closes it; only the back key does, and only when canCancel is
            // true.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
