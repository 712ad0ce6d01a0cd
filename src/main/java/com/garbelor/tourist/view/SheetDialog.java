/*
 * Bottom action sheet assembled by a Builder. addMenu collects text and listener pairs in order,
 * and create() turns each into a full-width clickable row in a vertical list. The window is sized
 * to full width, anchored to the bottom and given a rising animation. Menus must be added before
 * create(), which reads the list once. Rows do not dismiss the dialog; each listener receives the
 * dialog and decides.
 */
package com.garbelor.tourist.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;

import java.util.ArrayList;
import java.util.List;

public class SheetDialog extends Dialog {

    public SheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Params params = new Params();
        /**
         * Both flags start true, and create() reads them for cancel behaviour and theme.
         */
        private boolean canCancel = true;
        private boolean shadow = true;

        public Builder(Context context) {
            // Set context.
            params.context = context;
        }

        /**
         * Add a {@code text} menus and {@code listener} into dialog.
         *
         * @param text     the menu text.
         * @param listener the menu onClick listener.
         * @return current builder.
         */
        public Builder addMenu(String text, DialogInterface.OnClickListener listener) {
            // A null listener is accepted and makes its row do nothing when tapped.
            Sheet bm = new Sheet(text, listener);
            params.menuList.add(bm);
            return this;
        }

        /**
         * Create current dialog with configurations.
         *
         * @return the dialog.
         */
        public SheetDialog create() {
            // Shadowed theme unless shadow is false, the same choice ShareDialog makes.
            SheetDialog dialog = new SheetDialog(params.context,
                    shadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);

            Window window = dialog.getWindow();

            if (window != null) {
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
                // Zero decor padding lets the rows span edge to edge.
                window.getDecorView().setPadding(0, 0, 0, 0);

                // 设置宽高
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);

                // 设置Bottom
                window.setGravity(Gravity.BOTTOM);
            }

            // 设置视图
            LinearLayout layContainer = new LinearLayout(params.context);
            layContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layContainer.setOrientation(LinearLayout.VERTICAL);

            ViewGroup.LayoutParams lpItem = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Row padding is 25 dp at the sides and 14 dp above and below, converted to pixels
            // once and reused for all rows.
            int edgeSpacing = Candy.INSTANCE.convertDpToPx(25f);
            int topAndBottomSpacing = Candy.INSTANCE.convertDpToPx(14f);
            // Rows follow insertion order; an empty list yields an empty container.
            for (int i = 0; i < params.menuList.size(); i++) {
                // Final local so each click listener captures its own menu entry.
                final Sheet sheet = params.menuList.get(i);

                TextView bbm = new TextView(params.context);
                bbm.setLayoutParams(lpItem);
                bbm.setBackgroundResource(R.drawable.b_white_selector);
                bbm.setPadding(edgeSpacing, topAndBottomSpacing, edgeSpacing, topAndBottomSpacing);
                bbm.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                bbm.setText(sheet.funName);
                bbm.setTextColor(0xFF1F1F1F);
                bbm.setTextSize(17f);
                bbm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The which argument is always 0 whatever the row's position, so a
                        // listener shared across rows cannot tell them apart by it.
                        if (sheet.listener != null)
                            sheet.listener.onClick(dialog, 0);
                    }
                });
                layContainer.addView(bbm);
            }
            // The vertical list becomes the dialog's entire content.
            dialog.setContentView(layContainer);

            dialog.setCanceledOnTouchOutside(canCancel);
            dialog.setCancelable(canCancel);

            return dialog;
        }
    }

    public static class Params {
        private Context context;
        /**
         * Filled by addMenu and never cleared, so a second create() on the same builder repeats
         * all rows.
         */
        private final List<Sheet> menuList = new ArrayList<>();
    }

    private static class Sheet {
        String funName;
        DialogInterface.OnClickListener listener;

        Sheet(String funName, DialogInterface.OnClickListener listener) {
            this.funName = funName;
            this.listener = listener;
        }
    }
}
