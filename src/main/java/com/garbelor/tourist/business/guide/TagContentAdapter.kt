/*
 * Builds FlowLayout tag views from a list of strings. Each tag inflates guide_detail_tag_item and
 * writes its string into vText.
 */
package com.garbelor.tourist.business.guide

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garbelor.tourist.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class TagContentAdapter(
    private val holder: GuideDetailActivity.GuideProfileAdapter.ViewHolder,
    list: MutableList<String>
) : TagAdapter<String>(list) {
    override fun getView(parent: FlowLayout, position: Int, content: String): View? {
        // A fresh view is inflated for each tag, with no reuse. attachToRoot is false, so the
        // returned view is not yet added to the FlowLayout.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_detail_tag_item, parent, false)
        (view.findViewById<TextView>(R.id.vText)).text = content
        return view
    }
}
