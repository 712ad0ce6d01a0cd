/*
 * Passes a click on a chat row to the adapter callback's resend handler; nothing happens when no
 * callback is set.
 */
package com.garbelor.tourist.business.message.chat

import android.view.View

class ChatViewHolderRefreshClickListener(private val holder: ConversationAdapter1.ChatViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.adapter.cb?.onMessageResend(holder.vMsgStatus, holder.mt.message, holder.pos)
    }
}
