/*
 * Reacts to a tap on a text-image message by its content type. Remind, safety and vote types each
 * show a toast that details are not supported yet, and any other type does nothing.
 */
package com.garbelor.tourist.business.message.chat

import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.toast

class TextImageViewHolder1ClickListener(
        private val group: ViewGroup,
        private val holder: ConversationAdapter1.TextImageViewHolder1
) : View.OnClickListener {
    override fun onClick(v: View) {
        // 判断消息类型
        when ((holder.mt.message.content as MsgTextImageMessage).contentType) {
            MsgTextImageMessage.TYPE_REMIND,
            MsgTextImageMessage.TYPE_SAFETY -> {
                group.toast("本消息暂不支持查看详情")
            }
            MsgTextImageMessage.TYPE_VOTE -> {
                group.toast("本消息暂不支持查看详情")
            }
        }
    }
}
