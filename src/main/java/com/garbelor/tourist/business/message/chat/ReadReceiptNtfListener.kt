/*
 * Listens for read receipts from the Rong IM client and reposts each one onto the app event bus,
 * leaving the other receipt callbacks empty.
 */
package com.garbelor.tourist.business.message.chat

import com.garbelor.tourist.Bus
import com.garbelor.tourist.postEvent
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import java.util.HashMap

/*
消息已读回执监听
*/
class ReadReceiptNtfListener : RongIMClient.ReadReceiptListener {

    // 已读ntf
    override fun onReadReceiptReceived(message: Message) {
        // Subscribers to MESSAGE_RECEIVED_READ_NTF get the raw Message unchanged.
        postEvent(Bus.MESSAGE_RECEIVED_READ_NTF, message)
    }

    /**
     * Receipt requests and responses are ignored, so only read notifications reach the bus.
     */
    override fun onMessageReceiptRequest(conversationType: Conversation.ConversationType,
                                         targetId: String, messageUId: String) {
    }

    override fun onMessageReceiptResponse(conversationType: Conversation.ConversationType,
                                          targetId: String, messageUId: String,
                                          receipts: HashMap<String, Long>) {
    }
}
