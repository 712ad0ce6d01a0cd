/*
 * Error handler for the search stream; it only prints the stack trace.
 */
package com.garbelor.tourist.business.search

import io.reactivex.functions.Consumer

/**
 * 搜索流出错时只打印
 */
object RxSearchErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
