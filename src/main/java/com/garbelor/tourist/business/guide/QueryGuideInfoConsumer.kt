/*
 * A singleton RxJava Consumer of String whose accept takes no action on the value.
 */
package com.garbelor.tourist.business.guide

import io.reactivex.functions.Consumer

object QueryGuideInfoConsumer : Consumer<String> {

    override fun accept(t: String) {
    }
}
