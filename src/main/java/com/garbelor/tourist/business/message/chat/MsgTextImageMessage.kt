package com.garbelor.tourist.business.message.chat

import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

/**
 * Group notice message (reminder, safety notice or vote), told apart by [contentType].
 */
@MessageTag("app:TextImageMsg")
class MsgTextImageMessage : MessageContent() {

    var contentType: Int = 0

    companion object {
        const val TYPE_REMIND = 1
        const val TYPE_SAFETY = 2
        const val TYPE_VOTE = 3
    }
}
