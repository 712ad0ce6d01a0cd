package com.garbelor.tourist.api

import android.content.Context
import android.view.View
import com.garbelor.tourist.activity
import com.garbelor.tourist.rx
import com.garbelor.tourist.api.resp.EmptyEntity
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.android.FragmentEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Every caller shares the single ApiService held by ApiServiceImpl.
 */
fun Any.requester(): ApiService = ApiServiceImpl.get().apiService

/**
 * The same, for the many calls that pass the holder as an argument: requester(this).
 */
@JvmName("requesterOf")
fun requester(holder: Any): ApiService = holder.requester()


/**
 * The request is disposed at DESTROY, so no result is delivered to a destroyed activity.
 */
fun <T> Observable<T>.attach(observerLifeHolder: RxAppCompatActivity): Observable<T>
        = this.compose(observerLifeHolder.bindUntilEvent(ActivityEvent.DESTROY))

/**
 * Binds to DESTROY of the activity that activity().rx() returns for this view.
 */
fun <T> Observable<T>.attach(observerLifeHolder: View): Observable<T>
        = this.compose(observerLifeHolder.activity().rx().bindUntilEvent(ActivityEvent.DESTROY))

fun <T> Observable<T>.attach(observerLifeHolder: RxFragment): Observable<T>
        = this.compose(observerLifeHolder.bindUntilEvent(FragmentEvent.DESTROY))

fun <T> Observable<T>.attach(observerLifeHolder: Context): Observable<T>
        = this.compose(observerLifeHolder.activity().rx().bindUntilEvent(ActivityEvent.DESTROY))


/**
 * Subscription runs on the io scheduler and results arrive on the Android main thread.
 */
fun <T> Observable<T>.requestSchedulers(): Observable<T>
        = this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * The same, for the many calls that pass the stream as an argument: requestSchedulers(flatted = x).
 */
@JvmName("requestSchedulersOf")
fun <T> requestSchedulers(flatted: Observable<T>): Observable<T> = flatted.requestSchedulers()

/**
 * Observable.attach, for the many calls that pass the stream as an argument: attach(x, this).
 */
@JvmName("attachTo")
fun <T> attach(observable: Observable<T>, observerLifeHolder: RxAppCompatActivity): Observable<T> =
        observable.attach(observerLifeHolder)

/**
 * The success value is ignored.
 */
fun Any.apiEmptyObserver(): SimpleObserver<EmptyEntity, EmptyEntity>
        = object : SimpleObserver<EmptyEntity, EmptyEntity>() {

        override fun onSuccess(o: EmptyEntity) {}
    }
