/*
 * A private singleton error consumer that ignores every Throwable it receives.
 */
package com.garbelor.tourist

import io.reactivex.functions.Consumer

private object CandyKtAsyncInterval6 : Consumer<Throwable> { override fun accept(t: Throwable?) {} }
