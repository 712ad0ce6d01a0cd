/*
 * Base RxJava observer that unwraps ApiEntity responses, passes successful payloads to onSuccess
 * and reports every outcome to an attached ReqUi. ui() must be called before subscribing so
 * onSubscribe can hand the Disposable to ReqUi. Every error path in onNext first sets
 * respResultMessage and then calls onError, which ends in detach(false). onComplete ends in
 * detach(true).
 */
package com.garbelor.tourist.api

import com.garbelor.tourist.App
import com.garbelor.tourist.Bus
import com.garbelor.tourist.Candy
import com.garbelor.tourist.logd
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class SimpleObserver<E, T> : Observer<T> {
    var reqUi: ReqUi? = null

    /**
     * Returns this so it can be chained straight into subscribe.
     */
    fun ui(reqUi: ReqUi): SimpleObserver<E, T> {
        this.reqUi = reqUi
        return this
    }

    override fun onSubscribe(d: Disposable) {
        reqUi?.disposable = d
    }

    override fun onNext(t: T) {
        logd("SimpleObserver onNext[${Thread.currentThread().id}] $t")
        // A result that is not an ApiEntity is reported as an error rather than passed on.
        if (t !is ApiEntity) {
            reqUi?.respResultMessage = "unhandled result"
            onError(UnexpectedCodeException("onUnexpectedResult"))
            return
        }

        if (t.err == ApiEntity.ERR_OK) {
            try {
                // The cast to E is unchecked; exceptions thrown by onSuccess itself also land in
                // this catch and are reported as a parse error.
                val realResponse: E = t.extraReal() as E
                onSuccess(realResponse)
            } catch (parseError: Exception) {
                parseError.printStackTrace()
                reqUi?.respResultMessage = "请求遇到了问题[1005]"
                onError(ParseErrorException("simpleObserver response parse error"))
            }
        } else if (t.err == ApiEntity.ERR_EXPIRED_SESSION) {
            reqUi?.respResultMessage = "会话过期，请重新登录"
            // onError runs before the user is cleared, so the ReqUi is detached first.
            onError(ExpiredSessionException("ERR_EXPIRED_SESSION"))

            // clear current user and try to log in again
            App.get().currentUser = null
            Candy.tryToLogin()
            // stop amap location if due to session-expired
            postEvent(Bus.LOGOUT_STOP_AMAP_LOCATION)
        } else {
            reqUi?.respResultMessage = t.errMsg
            onError(UnexpectedCodeException("onUnexpectedRespCode[${t.err}][${reqUi?.respResultMessage}]"))
        }
    }

    abstract fun onSuccess(o: E)

    override fun onError(e: Throwable) {
        e.printStackTrace()
        loge("SimpleObserver onError[${Thread.currentThread().id}] ")
        // The empty branches keep the message that onNext already set; only other throwables, such
        // as transport failures, get the default text.
        if (e is UnexpectedCodeException) {
        } else if (e is ParseErrorException || e is ExpiredSessionException) {
        } else if (e is SDKException) {
        } else {
            reqUi?.respResultMessage = "请求遇到了问题，请稍后再试"
        }

        reqUi?.detach(false)
    }

    override fun onComplete() {
        logd("SimpleObserver onComplete[${Thread.currentThread().id}] ")
        reqUi?.detach(true)
    }

}
