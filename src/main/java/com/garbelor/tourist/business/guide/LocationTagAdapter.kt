/*
 * Builds one text view for each string in a flow layout tag list. Each tag has 12sp text in a
 * fixed color, horizontal padding and a minimum size, with centered text on a stroked background
 * drawable.
 */
package com.garbelor.tourist.business.guide

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.convertDpToPx
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class LocationTagAdapter(
        private val holder: GuideInfoBasicLayout.GuideBasicAdapter.ViewHolder,
        superCallParam: List<String>
) : TagAdapter<String>(superCallParam) {

    /**
     * Converted from dp to pixels once for the adapter, so each tag gets 6dp side padding and is
     * at least 45 by 18dp.
     */
    val padding = convertDpToPx(6F)
    val minWidth = convertDpToPx(45F)
    val minHeight = convertDpToPx(18F)

    override fun getView(parent: FlowLayout, position: Int, s: String): View? {
        // Inflated without a parent, so the root's XML layout params are dropped and the next line
        // sets WRAP_CONTENT params by hand.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val vText = view.findViewById<TextView>(R.id.vText)
        vText.textSize = 12F
        vText.text = s
        vText.setTextColor(0xFFFFA100.toInt())
        vText.setPadding(padding, 0, padding, 0)
        vText.minWidth = minWidth
        vText.minHeight = minHeight
        vText.gravity = Gravity.CENTER
        vText.setBackgroundResource(R.drawable.b_yellow_ffd100_stroke_shape)
        return view
    }
}
