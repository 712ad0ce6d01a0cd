/*
 * Shows a bottom-anchored pad for a six-digit payment password. A custom number keyboard feeds key
 * values into a string held in Params, six dot images mirror its length, and a completed entry is
 * reported to a listener after a short delay. Builder.create inflates the view, stores the dot and
 * keyboard views in Params, makes the title dismiss the dialog and the forgot link open
 * PhoneVerifyActivity, then hands Params to the dialog. Params is the shared state: the key
 * handler, the delayed callback and clearPayPassword all read or write its currentValue.
 */
package com.garbelor.tourist.business.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garbelor.tourist.R;
import com.garbelor.tourist.business.account.PhoneVerifyActivity;
import com.garbelor.tourist.business.profile.NumberInputKeyboardLayout;

public class PayPasswordDialog extends Dialog {

    /**
     * Set by create. clearPayPassword relies on it and on the views it holds.
     */
    Params params;

    /**
     * Empties the entry so the user can type again; an empty string hides all six dots.
     */
    public void clearPayPassword() {
        params.currentValue = "";
        params.refreshPaymentCodeNumUI();
    }

    public void setParams(Params value) {
        params = value;
    }

    private PayPasswordDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Called once six digits are entered. The dialog is passed so the listener can clear or
     * dismiss it.
     */
    public interface OnInputCompletedListener {
        void onInputCompleted(PayPasswordDialog dialog, String value);
    }

    public static class Builder {

        private Params params = new Params();

        public Builder(Context context) {
            params.context = context;
        }

        public Builder setOnInputCompletedListener(OnInputCompletedListener listener) {
            params.callback = listener;
            return this;
        }

        public PayPasswordDialog create() {
            final PayPasswordDialog dialog = new PayPasswordDialog(params.context,
                    params.shadow ? R.style.Theme_Light_NoTitle_Dialog
                            : R.style.Theme_Light_NoTitle_NoShadow_Dialog);

            View view = LayoutInflater.from(params.context).inflate(R.layout.pay_password_dialog, null);

            params.i1 = (ImageView) view.findViewById(R.id.i_1);
            params.i2 = (ImageView) view.findViewById(R.id.i_2);
            params.i3 = (ImageView) view.findViewById(R.id.i_3);
            params.i4 = (ImageView) view.findViewById(R.id.i_4);
            params.i5 = (ImageView) view.findViewById(R.id.i_5);
            params.i6 = (ImageView) view.findViewById(R.id.i_6);

            // Both the title icon and the title text close the dialog.
            View.OnClickListener hideListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };
            view.findViewById(R.id.t_title_icon).setOnClickListener(hideListener);
            view.findViewById(R.id.t_title).setOnClickListener(hideListener);

            params.lNumberInputKeyboard = (NumberInputKeyboardLayout) view.findViewById(R.id.l_number_input_keyboard);
            params.lNumberInputKeyboard.setOnKeyClickListener(new NumberInputKeyboardLayout.OnKeyClickListener() {
                @Override
                public void onNumKeyDown(String value) {
                    // Keys arrive as strings. "del" removes the last digit and a single character
                    // found in the digit string appends it; anything else, including
                    // multi-character values, is ignored.
                    if (!TextUtils.isEmpty(value)) {
                        if ("del".equals(value)) {
                            // Deleting from an empty entry does nothing.
                            if (!TextUtils.isEmpty(params.currentValue)) {
                                params.currentValue = params.currentValue.substring(0, params.currentValue.length() - 1);
                                params.refreshPaymentCodeNumUI();
                            }
                        } else if ("0123456789".contains(value) && value.length() == 1) {
                            // Requiring a length of at most 5 before appending caps the entry at
                            // six digits.
                            if (params.currentValue.length() <= 5) {
                                params.currentValue += value;
                                params.refreshPaymentCodeNumUI();
                            } else {
                                return;
                            }
                            // The callback is delayed 800 ms so the sixth dot shows first. A
                            // digit press at full length posts nothing.
                            if (params.callback != null && params.currentValue.length() >= 6) {
                                params.lNumberInputKeyboard.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked when the delay ends, so a delete or
                                        // clearPayPassword in the meantime cancels the report. The
                                        // value reported is currentValue at that moment.
                                        if (params.callback != null && params.currentValue.length() >= 6) {
                                            params.callback.onInputCompleted(dialog, params.currentValue);
                                        }
                                    }
                                }, 800);
                            }
                        }
                    }
                }
            });

            view.findViewById(R.id.t_payment_code_forgot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens PhoneVerifyActivity with the action extra "changePayPassword". Nothing
                    // here dismisses the dialog.
                    Intent intent = new Intent(v.getContext(), PhoneVerifyActivity.class);
                    intent.putExtra("action", "changePayPassword");
                    v.getContext().startActivity(intent);
                }
            });

            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(params.canCancel);
            dialog.setCancelable(params.canCancel);
            // Gives the dialog the Builder's own Params, so clearPayPassword reaches the same
            // string and dot views the keyboard updates.
            dialog.setParams(params);

            Window win = dialog.getWindow();
            // Zero decor padding plus MATCH_PARENT width lets the pad span the full screen width
            // at the bottom.
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
            win.setGravity(Gravity.BOTTOM);
            win.setWindowAnimations(R.style.Animation_Bottom_Rising);
            return dialog;
        }
    }

    public static class Params {

        Context context;
        OnInputCompletedListener callback;
        /**
         * No Builder setter changes shadow or canCancel, so both stay true.
         */
        boolean shadow = true;
        boolean canCancel = true;

        String currentValue = "";
        ImageView i1, i2, i3, i4, i5, i6;
        NumberInputKeyboardLayout lNumberInputKeyboard;

        /**
         * Hides all six dots first; the switch then falls through from the matching case down to
         * case 1, showing one dot per digit. A length of 3 enters at case 3 and shows i3, i2 and
         * i1. Default covers 6 or more and shows all six, and null counts as empty.
         */
        private void refreshPaymentCodeNumUI() {
            i6.setVisibility(View.INVISIBLE);
            i5.setVisibility(View.INVISIBLE);
            i4.setVisibility(View.INVISIBLE);
            i3.setVisibility(View.INVISIBLE);
            i2.setVisibility(View.INVISIBLE);
            i1.setVisibility(View.INVISIBLE);
            int len = currentValue != null ? currentValue.length() : 0;
            switch (len) {
                default:
                    i6.setVisibility(View.VISIBLE);
                case 5:
                    i5.setVisibility(View.VISIBLE);
                case 4:
                    i4.setVisibility(View.VISIBLE);
                case 3:
                    i3.setVisibility(View.VISIBLE);
                case 2:
                    i2.setVisibility(View.VISIBLE);
                case 1:
                    i1.setVisibility(View.VISIBLE);
                case 0:
                    break;
            }
        }

    }

}
