/*
 * Top-level overloads that forward straight to the receiver extensions of Candy.kt, adding no
 * logic of their own. Where an overload declares defaults (empty maps and arrays, closeSelf false,
 * Candy.DURATION, GlideOptions.CenterCrop, R.drawable.default_picture), those are what the
 * extension receives when the caller leaves them out. The holder parameter serves only as the
 * receiver.
 */
package com.garbelor.tourist

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.RequestOptions
import com.garbelor.tourist.utils.GlideOptions
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.lang.reflect.Type
import java.util.Calendar

/*
 * Many files call Candy.kt's extension functions with the receiver passed as the first argument,
 * as Java sees them (logd(this, text), startActivity(view, Cls::class.java), calendar(seconds)...).
 * These overloads take that form for the functions many files call so, and forward to the
 * extension.
 */

fun logd(holder: Any, text: String) = holder.logd(text)

/**
 * Like logd above, holder is only the receiver the extension is called on.
 */
fun loge(holder: Any, text: String) = holder.loge(text)

/**
 * Use this overload for a plain class.
 */
fun <T> fromJson(holder: Any, json: String, classOfT: Class<T>): T = holder.fromJson(json, classOfT)

/**
 * Takes a Type for generic targets such as a list of items. A Class argument picks the more
 * specific overload above.
 */
fun <T> fromJson(holder: Any, json: String, typeOfT: Type): T = holder.fromJson(json, typeOfT)

fun spWrite(holder: Any, fileName: String, key: String, value: Any) = holder.spWrite(fileName, key, value)

fun spReadString(holder: Any, fileName: String, key: String, defaultValue: String = "") = holder.spReadString(fileName, key, defaultValue)

fun spReadLong(holder: Any, fileName: String, key: String, defaultValue: Long = 0L) = holder.spReadLong(fileName, key, defaultValue)

fun convertDpToPx(holder: Any, dp: Float) = holder.convertDpToPx(dp)

/**
 * A null seconds is forwarded as is; the extension decides what it yields.
 */
fun calendar(seconds: Long?): Calendar = seconds.calendar()

/**
 * May return null, as the extension's type allows.
 */
fun calendar(text: String, format: String): Calendar? = text.calendar(format)

fun zeroFill(number: Int) = number.zeroFill()

fun zeroTrim(text: String?) = text.zeroTrim()

fun hideSoftKeyboard(activity: Activity) = activity.hideSoftKeyboard()

fun hideSoftKeyboard(view: View) = view.hideSoftKeyboard()

fun isLogined(view: View) = view.isLogined()

/**
 * Accepts a null activity and forwards it.
 */
fun isAlive(activity: Activity?) = activity.isAlive()

/**
 * Without params or closeSelf, an empty map and false are passed on.
 */
fun startActivity(activity: Activity, cls: Class<*>, params: Map<String, Any> = emptyMap(), closeSelf: Boolean = false) =
        activity.startActivity(cls, params, closeSelf)

fun startActivity(view: View, cls: Class<*>, params: Map<String, Any> = emptyMap(), closeSelf: Boolean = false) =
        view.startActivity(cls, params, closeSelf)

fun setResultAndFinish(activity: Activity, key: Array<out String>, value: Array<out String>) = activity.setResultAndFinish(key, value)

fun anim(view: View, animRes: Int?, visible: Int?) = view.anim(animRes, visible)

/**
 * Each asyncTask overload returns the extension's Disposable, so the caller can cancel the task.
 * The delay defaults to 300 ms.
 */
fun asyncTask(activity: RxAppCompatActivity, run: Runnable, delayMillis: Long = Candy.DURATION): Disposable = activity.asyncTask(run, delayMillis)

fun asyncTask(view: View, run: Runnable, delayMillis: Long = Candy.DURATION): Disposable = view.asyncTask(run, delayMillis)

fun asyncTask(fragment: RxFragment, run: Runnable, delayMillis: Long = Candy.DURATION): Disposable = fragment.asyncTask(run, delayMillis)

/**
 * url, view and placeHolder may all be null; they are passed unchanged.
 */
fun asImageInto(url: String?, view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.default_picture) =
        url.asImageInto(view, go, placeHolder)

/**
 * The permission result arrives through requestResult rather than a return value.
 */
fun requestPermissions(activity: RxAppCompatActivity, permissions: Array<String>, requestResult: Consumer<Boolean>) =
        activity.requestPermissions(permissions, requestResult)

/**
 * keys and values default to empty arrays when the event carries no parameters.
 */
fun analyticsOnEvent(activity: Activity, event: String, keys: Array<String> = emptyArray(), values: Array<String> = emptyArray()) =
        activity.analyticsOnEvent(event, keys, values)

/**
 * Same as the Activity form, with a View as receiver.
 */
fun analyticsOnEvent(view: View, event: String, keys: Array<String> = emptyArray(), values: Array<String> = emptyArray()) =
        view.analyticsOnEvent(event, keys, values)

fun analyticsOnPageStart(activity: Activity, name: String) = activity.analyticsOnPageStart(name)

/**
 * Pairs with analyticsOnPageStart by name.
 */
fun analyticsOnPageEnd(activity: Activity, name: String) = activity.analyticsOnPageEnd(name)
