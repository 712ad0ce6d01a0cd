/*
 * Swallows every throwable passed to it, so a subscribed error ends silently.
 */
package com.garbelor.tourist.business.message.chat

import io.reactivex.functions.Consumer

object NotifyReadErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
