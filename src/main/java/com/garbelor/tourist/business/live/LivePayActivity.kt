/*
 * Shows the payment screen for a live group tour and fills the vTip text view with a refund
 * notice: a heading tinted dark grey, then three numbered rules, each set off by a blank line.
 */
package com.garbelor.tourist.business.live

import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import com.binaryfork.spanny.Spanny
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R

class LivePayActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.live_pay_activity)

        findViewById<TextView>(R.id.vTip).apply {
            setText(
                Spanny().apply {
                    // Only the heading gets a color span, so the rules keep the TextView's own
                    // text color.
                    append("退费说明", ForegroundColorSpan(0xFF333333.toInt()))
                    append("\n\n")
                    append("① 支付后如果因超时人数不够造成讲解员取消拼团，你所支付的费用将全额退还。")
                    append("\n\n")
                    append("② 如果你再拼团过程中因自身原因取消拼团，费用将不予退还。")
                    append("\n\n")
                    append("③ 若使用代金券支付，代金券将不予退还。")
                }
            )
        }
    }

}
