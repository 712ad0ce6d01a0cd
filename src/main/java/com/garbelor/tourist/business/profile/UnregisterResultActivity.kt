/*
 * Shows the outcome of an unregister request, read from the boolean "result" extra, which defaults
 * to false when missing. On success it shows success text, a green background and an icon, hides
 * the five reason views, posts two FINISH events and clears App's currentUser. On failure it shows
 * red styling and makes the same five views visible.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.R
import com.garbelor.tourist.postEvent

class UnregisterResultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unregister_result_activity)
        // 注销结果
        val result = intent.getBooleanExtra("result", false)
        if (result) {
            findViewById<TextView>(R.id.vText3).text = "账号注销成功"
            findViewById<View>(R.id.layResult).setBackgroundResource(R.drawable.b_green_49c678_gradient_shape)
            findViewById<ImageView>(R.id.vResult).setImageResource(R.mipmap.unregister_success)
            arrayOf(findViewById<View>(R.id.vText1), findViewById<View>(R.id.vText2), findViewById<View>(R.id.vImage1),
                    findViewById<View>(R.id.vImage2), findViewById<View>(R.id.vReason))
                    .forEach { it.visibility = View.GONE }
            // The payload of each FINISH event is an activity's simple class name, so naming two
            // activities takes two separate posts.
            postEvent(Bus.FINISH, UnregisterActivity::class.java.simpleName)
            postEvent(Bus.FINISH, SettingsActivity::class.java.simpleName)

            // 清理相关数据
            App.get().currentUser = null
        } else {
            findViewById<TextView>(R.id.vText3).text = "由于以下原因，导致账户无法注销"
            findViewById<View>(R.id.layResult).setBackgroundResource(R.drawable.b_red_ff7d54_gradient_shape)
            findViewById<ImageView>(R.id.vResult).setImageResource(R.mipmap.unregister_fail)
            // These are the same five views the success branch hides, shown here so the failure
            // reasons appear.
            arrayOf(findViewById<View>(R.id.vText1), findViewById<View>(R.id.vText2), findViewById<View>(R.id.vImage1),
                    findViewById<View>(R.id.vImage2), findViewById<View>(R.id.vReason))
                    .forEach { it.visibility = View.VISIBLE }
        }
    }
}
