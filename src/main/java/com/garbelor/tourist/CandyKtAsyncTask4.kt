/*
 * A private singleton error consumer that ignores every Throwable it receives.
 */
package com.garbelor.tourist

import io.reactivex.functions.Consumer

private object CandyKtAsyncTask4 : Consumer<Throwable> { override fun accept(t: Throwable?) {} }
