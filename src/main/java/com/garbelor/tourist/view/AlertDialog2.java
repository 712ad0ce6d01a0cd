/*
 * Builds a full-width dialog from the alert_dialog2 layout with an optional title, an optional
 * message and a single confirm button. Builder writes every setting into one private Params
 * object. create() then picks the theme from hasShadow, sizes the window, inflates the layout,
 * binds the texts, wires the confirm click and applies cancelability. Each create() call makes a
 * new dialog from the Params values at that moment.
 */
package com.garbelor.tourist.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garbelor.tourist.R;

public class AlertDialog2 extends Dialog {

    /**
     * Private, so instances come only from Builder.create, with one of the two no-title themes.
     */
    private AlertDialog2(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Params p;
        public Builder(@NonNull Context context) {
            p = new Params();
            p.mContext = context;
        }
        public Builder setTitle(String title) {
            p.mTitle = title;
            return this;
        }
        public Builder setMessage(String message) {
            p.mMessage = message;
            return this;
        }
        public Builder setNegativeButton(String text, DialogInterface.OnClickListener callback) {
            throw new RuntimeException("un implement");
        }
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener callback) {
            p.confirmText = text;
            p.confirmCallback = callback;
            return this;
        }
        public Builder setCancelable(boolean cc) {
            p.canCancel = cc;
            return this;
        }
        public AlertDialog2 create() {
            final AlertDialog2 dialog = new AlertDialog2(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                // Clearing the decor padding and setting MATCH_PARENT width lets the content span
                // the whole window width, while the height follows the content.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
            View view = LayoutInflater.from(p.mContext).inflate(R.layout.alert_dialog2, null);
            p.vTitle = (TextView) view.findViewById(R.id.vTitle);
            p.vMessage = (TextView) view.findViewById(R.id.vMessage);
            p.vConfirm = (TextView) view.findViewById(R.id.vConfirm);
            p.vTitle.setText(p.mTitle);
            // A null or empty title or message is set to GONE, so it takes no space in the layout.
            p.vTitle.setVisibility(TextUtils.isEmpty(p.mTitle) ? View.GONE : View.VISIBLE);
            p.vMessage.setText(p.mMessage);
            p.vMessage.setVisibility(TextUtils.isEmpty(p.mMessage) ? View.GONE : View.VISIBLE);

            // Without a callback, the confirm view keeps the text from the layout and gets no
            // click listener, so tapping it does nothing.
            if (p.confirmCallback != null) {
                p.vConfirm.setText(p.confirmText);
                p.vConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener does not dismiss the dialog; the callback receives the
                        // dialog and must dismiss it itself. The which argument is always 0.
                        p.confirmCallback.onClick(dialog, 0);
                    }
                });
            }

            dialog.setContentView(view);
            // canCancel drives both outside-touch cancelling and back-key cancelling together.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }

    /**
     * Mutable holder shared by Builder and by the click listener made in create(). The view fields
     * point at the views of the most recent create() call.
     */
    private static class Params {
        Context mContext;
        String mTitle;
        String mMessage;

        String confirmText;
        DialogInterface.OnClickListener confirmCallback;

        String cancelText;
        DialogInterface.OnClickListener cancelCallback;

        boolean hasShadow = true;
        boolean canCancel = true;

        TextView vTitle;
        TextView vMessage;
        TextView vConfirm;
    }
}
