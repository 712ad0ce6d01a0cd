/*
 * On any click, shows a toast that this message's details can't be viewed yet.
 */
package com.garbelor.tourist.business.message.chat

import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.toast

class TextImageViewHolder2InnerClickListener(private val group: ViewGroup) : View.OnClickListener {
    override fun onClick(v: View?) {
        group.toast("本消息暂不支持查看详情")
    }
}
