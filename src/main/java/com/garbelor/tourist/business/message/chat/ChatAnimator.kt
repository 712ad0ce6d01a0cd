package com.garbelor.tourist.business.message.chat

import android.support.v7.widget.DefaultItemAnimator

/**
 * Item animator of the chat list: new messages fade in, removed ones fade out, moves slide. A
 * message whose status changes (sending, sent, failed) is rebound in place without the cross-fade,
 * so the bubble does not blink.
 */
class ChatAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
