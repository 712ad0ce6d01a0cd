/*
 * Builds a full-width dialog pinned to the bottom of the screen, with a title, one text field and
 * a confirm button. Builder gathers settings into Params. create() applies them to the window and
 * the inflated layout, wires the confirm click to Callback, and schedules the keyboard to appear
 * shortly after. Confirming does not dismiss the dialog; onInfoConfirm receives the dialog so the
 * handler can close it.
 */
package com.garbelor.tourist.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.showSoftKeyboard

class AddPropertyInfoDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    interface Callback {
        fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String)
    }

    class Params(val context: Context) {
        var title: String? = null
        var hint1: String? = null
        var cb: Callback? = null
        var inputType: Int = InputType.TYPE_CLASS_TEXT
        /**
         * Fixed at true, so create() always makes the dialog cancelable both by back press and by
         * touching outside it.
         */
        val canCancel: Boolean = true
        /**
         * Only values above zero install a length filter; the default -1 and 0 leave input
         * unlimited.
         */
        var maxLength: Int = -1
        /**
         * Empty leaves the field blank; otherwise create() prefills it and puts the cursor at the
         * end, e.g. "abc" gives selection 3.
         */
        var originValue: String = ""
    }

    class Builder(context: Context) {
        val p = Params(context)

        fun setCallback(callback: Callback): Builder {
            p.cb = callback
            return this
        }

        /**
         * Every call overwrites all five fields, so omitted arguments reset earlier values, e.g. a
         * second call without maxLength brings it back to -1.
         */
        fun setTip(title: String, hint1: String,
                   maxLength: Int = -1, originValue: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT): Builder {
            p.title = title
            p.hint1 = hint1
            p.inputType = inputType
            p.maxLength = maxLength
            p.originValue = originValue
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): AddPropertyInfoDialog {
            val dialog = AddPropertyInfoDialog(p.context, R.style.Theme_Light_NoTitle_Dialog)
            // Skipped entirely when the dialog has no window.
            dialog.window?.run {
                setWindowAnimations(R.style.Animation_Bottom_Rising)
                decorView.setPadding(0, 0, 0, 0)
                attributes.let {
                    it.width = WindowManager.LayoutParams.MATCH_PARENT
                    it.height = WindowManager.LayoutParams.WRAP_CONTENT
                    // Assigning attributes back is what makes the window apply the changed width
                    // and height.
                    attributes = it
                }
                setGravity(Gravity.BOTTOM)
            }

            val layContainer = LayoutInflater.from(p.context).inflate(R.layout.add_property_info_dialog, null)
            val vInput = layContainer.findViewById<EditText>(R.id.vInput)
            vInput.hint = p.hint1
            vInput.inputType = p.inputType
            if (p.maxLength > 0) {
                vInput.filters = arrayOf(InputFilter.LengthFilter(p.maxLength))
            }
            if (p.originValue.isNotEmpty()) {
                vInput.setText(p.originValue)
                vInput.setSelection(p.originValue.length)
            }

            layContainer.findViewById<TextView>(R.id.vTitle).text = p.title
            layContainer.findViewById<View>(R.id.vConfirm).setOnClickListener {
                // With empty input and a non-empty hint, the hint is shown as a toast and the
                // callback is skipped; with a null or empty hint, the callback still runs with "".
                if (vInput.text.isNullOrEmpty()) {
                    p.hint1?.run {
                        if (this.isNotEmpty()) {
                            Candy.toast(this)
                            return@setOnClickListener
                        }
                    }
                }

                p.cb?.onInfoConfirm(dialog, vInput.text.toString())
            }

            // Show soft keyboard shortly after the dialog appears
            asyncTask(layContainer, Runnable {
                // Skips focusing if the dialog was never shown or was closed before the delayed
                // task ran.
                if (dialog.isShowing) {
                    vInput.run {
                        requestFocus()
                        performClick()
                        showSoftKeyboard(this)
                    }
                }
            }, 50)

            dialog.setContentView(layContainer)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }

}
