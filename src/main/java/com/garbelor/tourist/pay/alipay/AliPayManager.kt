/*
 * Wraps the blocking PayTask.payV2 call in an Observable that runs it on an io thread, then gives
 * exactly one callback, onSuccess or onFailure, on the main thread.
 */
package com.garbelor.tourist.pay.alipay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Alipay payment: hands the server-signed order string to the Alipay SDK off the main thread and
 * reports on the main thread. Only resultStatus "9000" counts as paid.
 */
object AliPayManager {

    interface Callback {
        fun onSuccess()

        fun onFailure(t: Throwable?)
    }

    fun pay(activity: Activity, payInfo: String, callback: Callback) {
        Observable.fromCallable { PayTask(activity).payV2(payInfo, true) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val status = result["resultStatus"]
                    // Any other status, including none, becomes a failure whose message carries
                    // the status and memo; exceptions from the SDK call reach onFailure unchanged.
                    if ("9000" == status) callback.onSuccess()
                    else callback.onFailure(Exception("alipay resultStatus [$status] ${result["memo"]}"))
                }, { callback.onFailure(it) })
    }
}
