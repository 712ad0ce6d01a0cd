/*
 * Builder stores every setter's value in a Params object and touches no views. create() then
 * builds the dialog in one pass: a no-title themed window stretched to full width, and the
 * alert_dialog layout with its title and message hidden when empty. Both buttons are wired through
 * bindButton. Each call to create() makes a new dialog from the same Params.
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

/**
 * The app's alert dialog, built like the platform's: a title, a message and up to two buttons.
 * A button without a listener is hidden.
 */
public class AlertDialog extends Dialog {

    /**
     * Private, so dialogs come only from Builder.create().
     */
    private AlertDialog(Context context, int themeResId) {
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
            p.cancelText = text;
            p.cancelCallback = callback;
            return this;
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
        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                // Zero decor padding lets the content span the whole window width set below.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
            // A null parent drops the layout root's own layout params, so the window attributes
            // set above decide the size.
            View view = LayoutInflater.from(p.mContext).inflate(R.layout.alert_dialog, null);
            TextView vTitle = (TextView) view.findViewById(R.id.vTitle);
            TextView vMessage = (TextView) view.findViewById(R.id.vMessage);
            TextView vConfirm = (TextView) view.findViewById(R.id.vConfirm);
            TextView vCancel = (TextView) view.findViewById(R.id.vCancel);
            vTitle.setText(p.mTitle);
            // TextUtils.isEmpty is true for null and for zero length, so an unset title takes no
            // space.
            vTitle.setVisibility(TextUtils.isEmpty(p.mTitle) ? View.GONE : View.VISIBLE);
            vMessage.setText(p.mMessage);
            vMessage.setVisibility(TextUtils.isEmpty(p.mMessage) ? View.GONE : View.VISIBLE);
            // The positive button fills vConfirm and the negative one vCancel; this fixes the
            // which value each listener receives.
            bindButton(dialog, vConfirm, p.confirmText, p.confirmCallback, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, vCancel, p.cancelText, p.cancelCallback, DialogInterface.BUTTON_NEGATIVE);

            dialog.setContentView(view);
            // canCancel governs both the back key and a touch outside the window; it is true
            // unless setCancelable(false) was called.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }

        private static void bindButton(final AlertDialog dialog, TextView button, String text,
                                       final DialogInterface.OnClickListener callback, final int which) {
            // Text alone does not show a button: with a null callback the button is gone even when
            // text was set.
            if (callback == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is not dismissed here; a listener that wants it closed must call
                    // dismiss on the dialog it receives.
                    callback.onClick(dialog, which);
                }
            });
        }
    }

    private static class Params {
        Context mContext;
        String mTitle;
        String mMessage;

        String confirmText;
        DialogInterface.OnClickListener confirmCallback;

        String cancelText;
        DialogInterface.OnClickListener cancelCallback;

        boolean canCancel = true;
    }
}
