/*
 * Shows a full-screen draw-result dialog that starts in a loading state and then switches to the
 * outcome. Builder.create inflates the layout, collects its views into a Params object and starts
 * the loading animation. It returns the dialog with cancelling disabled. notifyResult must be
 * called after create, since it reads those Params. It shows a win or a miss, stops the loading
 * animation, reveals the submit view and allows dismissal.
 */
package com.garbelor.tourist.business.message.raffle;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;

public class RaffleResultDialog extends Dialog {

    private Params params;
    private final String[] raffleLevel = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    public RaffleResultDialog(@NonNull final Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public void notifyResult(PrizeInfo prizeResult) {
        // A null result is shown the same way as a prize named "未中奖".
        if (prizeResult == null || TextUtils.equals("未中奖", prizeResult.prizeName)) {
            // 未中奖
            params.vTitle.setImageResource(R.mipmap.raffle_result_fail);
            params.vContent.setVisibility(View.INVISIBLE);
        } else {
            // 中奖啦
            params.vTitle.setImageResource(R.mipmap.raffle_result_success);
            // Here prizeLv is 1-based: prizeLv 2 reads raffleLevel[1] and shows "二等奖 " before the
            // name. Values above 10 show only the name.
            params.vContent.setText((prizeResult.prizeLv <= raffleLevel.length ? raffleLevel[prizeResult.prizeLv - 1] + "等奖 " : "") + prizeResult.prizeName);
            params.vContent.setVisibility(View.VISIBLE);

            params.vSuccessAdorn.setVisibility(View.VISIBLE);
            // The decoration slides up by 80dp, converted to pixels, while fading to full opacity
            // over 1000 ms.
            params.vSuccessAdorn.animate().translationY(-Candy.INSTANCE.convertDpToPx(80f)).alpha(1f).setDuration(1000).start();
        }
        ((AnimationDrawable) params.vLoading.getDrawable()).stop();
        params.vLoading.setVisibility(View.INVISIBLE);
        params.vSubmit.setVisibility(View.VISIBLE);

        // Once a result is shown, a tap anywhere on the root layout closes the dialog.
        params.lRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RaffleResultDialog.this.dismiss();
            }
        });

        // Back-press and outside-touch dismissal are turned on only now; create turns both off for
        // the loading phase.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }


    public static class Builder {
        final Params p;

        public Builder(Context context) {
            p = new Params();
            p.ctx = context;
        }

        @SuppressLint("InflateParams")
        public RaffleResultDialog create() {
            // The dialog is built with the light no-title dialog theme, and the Builder's context
            // is used for both the dialog and the inflation.
            final RaffleResultDialog dialog = new RaffleResultDialog(p.ctx, R.style.Theme_Light_NoTitle_Dialog);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.Animation_Center_Scaling);
                // Padding is zeroed and the size set to MATCH_PARENT so that the inflated layout
                // fills the whole window.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
            }
            // Inflated with no parent, which is why the InflateParams lint warning is suppressed;
            // setContentView attaches it later.
            View layContainer = LayoutInflater.from(p.ctx).inflate(R.layout.dialog_raffle_result, null);

            p.lRoot = layContainer.findViewById(R.id.l_root);
            p.lResult = layContainer.findViewById(R.id.l_result);

            p.vTitle = (ImageView) layContainer.findViewById(R.id.v_title);
            p.vContent = (TextView) layContainer.findViewById(R.id.v_content);
            p.vSuccessAdorn = layContainer.findViewById(R.id.v_success_adorn);
            p.vSubmit = layContainer.findViewById(R.id.v_submit);
            // The submit view closes the dialog; it stays hidden until notifyResult shows it.
            p.vSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            p.vLoading = (ImageView) layContainer.findViewById(R.id.v_loading);
            ((AnimationDrawable) p.vLoading.getDrawable()).start();

            // Hands the collected views to the dialog; notifyResult relies on this assignment
            // having been made.
            dialog.params = p;
            dialog.setContentView(layContainer);
            // Cancelling stays off while the result is loading.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

    }

    /**
     * Holds the context and view references that Builder.create fills in and notifyResult later
     * reads.
     */
    public static class Params {

        Context ctx;

        View lRoot;

        View lResult;

        ImageView vTitle;

        TextView vContent;

        View vSubmit;

        View vSuccessAdorn;

        ImageView vLoading;
    }
}
