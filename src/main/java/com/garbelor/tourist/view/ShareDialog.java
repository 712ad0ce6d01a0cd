/*
 * Bottom-anchored share sheet built through a Builder. create() inflates the share layout and
 * wires its three targets to a single Callback, each with a fixed key. It also sizes the window to
 * full width at the bottom with a rising animation. The callback receives the dialog itself, so
 * dismissing it is left to the callback.
 */
package com.garbelor.tourist.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garbelor.tourist.R;

public class ShareDialog extends Dialog {

    /**
     * Private so dialogs come only from Builder.create().
     */
    private ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    public interface Callback {
        void onClick(Dialog dialog, String funName);
    }

    public static class Builder {
        private Params params;

        public Builder(@NonNull Context context) {
            params = new Params();
            params.mContext = context;
        }

        public Builder setCallback(@NonNull Callback callback) {
            params.cb = callback;
            return this;
        }

        @SuppressLint("InflateParams")
        public ShareDialog create() {
            // Theme follows hasShadow, which defaults to true in Params.
            final ShareDialog dialog = new ShareDialog(params.mContext,
                    params.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);

            View view = LayoutInflater.from(params.mContext).inflate(R.layout.share_dialog, null);

            // Listeners read params.cb when clicked, not when created, so a later setCallback on
            // the same builder changes what existing dialogs call; with no callback set, a click
            // does nothing.
            view.findViewById(R.id.v_wechat_circle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.cb != null) {
                        // WX 朋友圈
                        params.cb.onClick(dialog, "wechat_circle");
                    }
                }
            });
            view.findViewById(R.id.v_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.cb != null) {
                        // QQ好友
                        params.cb.onClick(dialog, "qq");
                    }
                }
            });
            view.findViewById(R.id.v_wechat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.cb != null) {
                        // WX好友
                        params.cb.onClick(dialog, "wechat");
                    }
                }
            });

            Window window = dialog.getWindow();
            if (window != null) {
                // Zero decor padding plus MATCH_PARENT width lets the content reach both screen
                // edges.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
            }

            dialog.setContentView(view);
            // canCancel defaults to true, so both the back key and taps outside dismiss the
            // dialog.
            dialog.setCanceledOnTouchOutside(params.canCancel);
            dialog.setCancelable(params.canCancel);
            return dialog;
        }
    }

    /**
     * Builder-held settings read by create() and by the click listeners.
     */
    private static class Params {
        Context mContext;
        boolean hasShadow = true;
        boolean canCancel = true;
        Callback cb;
    }
}
