/*
 * Shared Kotlin extension helpers that Activities, Fragments and Views call for keyboard control,
 * runtime permissions, date formatting and parsing, Glide image loading, navigation, JAnalytics
 * reporting, JSON, SharedPreferences access and Rx-timed work. Most View and Fragment variants
 * first find their host Activity through activity() and then call the Activity variant, so the
 * behaviour is defined once. Timestamps handled here are in seconds; they become Calendar
 * milliseconds by multiplying by 1000 and go back by dividing. For a permission request, each
 * result goes through handlePermissionRequestResult, and the results are combined into one Boolean
 * that is passed to the caller's Consumer.
 */
package com.garbelor.tourist

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.jiguang.analytics.android.api.CountEvent
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.utils.security.AES
import com.garbelor.tourist.view.AlertDialog
import com.garbelor.tourist.view.recyclerview.ScrollHelper
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.components.support.RxFragment
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Calendar
import java.util.concurrent.TimeUnit
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import org.greenrobot.eventbus.EventBus

/**
 * 隐藏键盘
 */
fun Activity.hideSoftKeyboard() {
    // A finishing Activity is skipped; the input method service comes from the application
    // context, so it does not depend on this Activity's window state.
    if (isAlive()) {
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null when the window has no decor view yet; in that case there is
        // no token and nothing is hidden.
        val currentFocus = window.peekDecorView()
        if (currentFocus != null)
            inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
    }
}

/**
 * activity() throws when the View's context chain has no Activity, so this must only be called on
 * attached, Activity-hosted views.
 */
fun View.hideSoftKeyboard() = activity().hideSoftKeyboard()

/**
 * 展示键盘
 */
fun Activity.showSoftKeyboard(edit: EditText) {
    if (isAlive()) {
        // Focus is requested first so that showSoftInput targets a view that can actually take
        // input.
        edit.requestFocus()
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(edit, 0)
    }
}

fun View.showSoftKeyboard(edit: EditText) {
    activity().showSoftKeyboard(edit)
}

/**
 * 处理权限申请的结果
 */
fun Activity.handlePermissionRequestResult(permission: Permission): Boolean {
    // Stays false unless the permission was granted, so both denial branches return false to the
    // caller.
    var isDone = false

    // Three outcomes are handled: granted; denied while the system still allows asking again,
    // which is only logged; and denied with "never ask again", which leads to the settings dialog
    // below.
    if (permission.granted) {
        // User just granted this permission
        logd("${permission.name} granted !")
        isDone = true
    } else if (permission.shouldShowRequestPermissionRationale) {
        // User denied this permission without never ask again.
        logd("${permission.name} denied without never ask again !")
    } else {
        // User denied this permission with never ask again.
        loge("${permission.name} denied never ask again !")

        val permissionName = permission.name
        val permissionLabel: String
        // Maps the permission to a user-facing label for the dialog; both storage permissions
        // share one label, and any permission not listed gets the generic fallback.
        permissionLabel = when (permissionName) {
            Manifest.permission.ACCESS_COARSE_LOCATION -> "位置信息"
            Manifest.permission.CAMERA -> "相机"
            in arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE) -> "存储空间"
            Manifest.permission.READ_PHONE_STATE -> "读写手机设备号"
            Manifest.permission.READ_CONTACTS -> "通讯录"
            Manifest.permission.CALL_PHONE -> "电话"
            Manifest.permission.RECORD_AUDIO -> "麦克风"
            else -> "一些"
        }

        AlertDialog.Builder(this)
                .setTitle("权限提示")
                .setMessage("我们需要的 $permissionLabel 权限被你拒绝或者系统发生错误申请失败，请你到设置页面手动授权，否则部分功能无法正常使用！")
                .setPositiveButton("去设置", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // The action string and the "package:" URI built from the application's
                    // package name open this app's system details page, where the user can grant
                    // the permission by hand.
                    val intent = Intent()
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", App.get().packageName, null)
                    startActivity(intent)
                })
                .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .create().show()
    }

    // The dialog is non-blocking, so the result is returned right away and does not reflect any
    // later change the user makes in settings.
    return isDone
}

/**
 * Activity 请求权限
 */
fun RxAppCompatActivity.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    // requestEach emits one Permission per requested name, and all() emits true only if
    // handlePermissionRequestResult returned true for each of them.
    RxPermissions(this).requestEach(*permissions)
            .attach(this)
            .all { handlePermissionRequestResult(it) }
            .subscribe(Consumer { t: Boolean -> requestResult.accept(t) }, Consumer<Throwable> { e ->
                e.printStackTrace()
                // Builds a comma-joined label list for the error toast; joinToString uses ", " as
                // its default separator.
                val labels = permissions.joinToString {
                    when (it) {
                        Manifest.permission.ACCESS_COARSE_LOCATION -> "位置信息"
                        Manifest.permission.CAMERA -> "相机"
                        Manifest.permission_group.STORAGE -> "存储空间"
                        Manifest.permission.READ_PHONE_STATE -> "读写手机设备号"
                        Manifest.permission.READ_CONTACTS -> "通讯录"
                        Manifest.permission.CALL_PHONE -> "电话"
                        Manifest.permission.RECORD_AUDIO -> "麦克风"
                        else -> "一些"
                    }
                }
                toast("主动申请权限[$labels]遇到问题")
                // A second toast follows the first, naming each permission in words that ask the
                // user to grant it manually.
                val hints = permissions.joinToString {
                    when (it) {
                        Manifest.permission.ACCESS_COARSE_LOCATION -> "允许访问你的位置信息"
                        Manifest.permission.CAMERA -> "允许访问您的相机进行拍照"
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> "允许读写您的手机存储空间"
                        Manifest.permission.READ_EXTERNAL_STORAGE -> "允许读取您的手机存储空间"
                        Manifest.permission.READ_PHONE_STATE -> "允许APP读写手机设备号"
                        Manifest.permission.READ_CONTACTS -> "上传您的通讯录信息"
                        Manifest.permission.CALL_PHONE -> "允许APP中直接播打电话"
                        Manifest.permission.RECORD_AUDIO -> "允许APP通过麦克风语音录制"
                        else -> "签名失败"
                    }
                }
                toast("请手动同意权限[$hints]")
            })
}

/**
 * View 请求权限
 */
fun View.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    // rx() is a hard cast, so the host Activity must be an RxAppCompatActivity or a
    // ClassCastException is thrown here.
    val activity = activity().rx()
    // Unlike the Activity variant, the subscription is bound with bindUntilEvent, so it is
    // disposed when the host Activity is destroyed.
    RxPermissions(activity).requestEach(*permissions)
            .all { activity.handlePermissionRequestResult(it) }
            .compose(activity.bindUntilEvent<Boolean>(ActivityEvent.DESTROY))
            .subscribe(Consumer { t: Boolean -> requestResult.accept(t) }, Consumer<Throwable> { e ->
                e.printStackTrace()
                val labels = permissions.joinToString {
                    when (it) {
                        Manifest.permission.ACCESS_COARSE_LOCATION -> "位置信息"
                        Manifest.permission.CAMERA -> "相机"
                        Manifest.permission_group.STORAGE -> "存储空间"
                        Manifest.permission.READ_PHONE_STATE -> "读写手机设备号"
                        Manifest.permission.READ_CONTACTS -> "通讯录"
                        Manifest.permission.CALL_PHONE -> "电话"
                        Manifest.permission.RECORD_AUDIO -> "麦克风"
                        else -> "一些"
                    }
                }
                toast("权限[$labels]申请遇到问题")
                val hints = permissions.joinToString {
                    when (it) {
                        Manifest.permission.ACCESS_COARSE_LOCATION -> "允许访问你的位置信息"
                        Manifest.permission.CAMERA -> "允许访问您的相机进行拍照"
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> "允许读写您的手机存储空间"
                        Manifest.permission.READ_EXTERNAL_STORAGE -> "允许读取您的手机存储空间"
                        Manifest.permission.READ_PHONE_STATE -> "允许APP读写手机设备号"
                        Manifest.permission.READ_CONTACTS -> "上传您的通讯录信息"
                        Manifest.permission.CALL_PHONE -> "允许APP中直接播打电话"
                        Manifest.permission.RECORD_AUDIO -> "允许APP通过麦克风语音录制"
                        else -> "签名失败"
                    }
                }
                toast("请手动同意权限[$hints]")
            })
}

/**
 * Calendar 时间转换，输出格式化字符串时间
 */
fun Calendar.info(format: String): String = when (format) {
    "W_CH" -> {// 星期
        // Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives an
        // index into this array; for example, Wednesday is 4, which gives index 3 and "星期三".
        val chinaWeeks = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        // The clamp only guards against an index below zero; valid DAY_OF_WEEK values never reach
        // 7.
        var index = get(Calendar.DAY_OF_WEEK) - 1
        if (index < 0) index = 0
        chinaWeeks[index]
    }
    "yyyy-MM-dd" -> "${get(Calendar.YEAR)}-${(get(Calendar.MONTH) + 1).zeroFill()}-${get(Calendar.DAY_OF_MONTH).zeroFill()}"
    "yyyyMMdd" -> "${get(Calendar.YEAR)}${(get(Calendar.MONTH) + 1).zeroFill()}${get(Calendar.DAY_OF_MONTH).zeroFill()}"
    "yyyy-MM-dd W_CH" -> "${get(Calendar.YEAR)}年${(get(Calendar.MONTH) + 1).zeroFill()}月${get(Calendar.DAY_OF_MONTH).zeroFill()}日 ${info("W_CH")}"
    "yyyy-MM-dd HH:mm:ss" -> "${get(Calendar.YEAR)}-${(get(Calendar.MONTH) + 1).zeroFill()}-${get(Calendar.DAY_OF_MONTH).zeroFill()} ${get(Calendar.HOUR_OF_DAY).zeroFill()}:${get(Calendar.MINUTE).zeroFill()}:${get(Calendar.SECOND).zeroFill()}"

    "yyyy-MM-dd HH:mm" -> "${get(Calendar.YEAR)}-${(get(Calendar.MONTH) + 1).zeroFill()}-${get(Calendar.DAY_OF_MONTH).zeroFill()} ${get(Calendar.HOUR_OF_DAY).zeroFill()}:${get(Calendar.MINUTE).zeroFill()}"
    "HH:mm" -> "${get(Calendar.HOUR_OF_DAY).zeroFill()}:${get(Calendar.MINUTE).zeroFill()}"
    "message" -> {
        // 今天：显示时间
        val now = Calendar.getInstance()
        // A "same day" check compares year, month and day of month with the current time; the time
        // of day is ignored.
        if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) {
            info("HH:mm").toString()
        } else {
            // Calendar.add carries over month and year boundaries. For example, if now is 1 March,
            // it becomes the last day of February, so "yesterday" is detected correctly across
            // months.
            now.add(Calendar.DAY_OF_MONTH, -1)
            // 昨天
            if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) "昨天 ${info("HH:mm")}"
            else "${info("yyyy-MM-dd")} ${info("HH:mm")}"
        }
    }
    "messageList" -> {
        // 今天：显示时间
        val now = Calendar.getInstance()
        // Same today and yesterday logic as "message", but the list form shows only "昨天" for
        // yesterday and only month-day for older dates, without a time.
        if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) {
            info("HH:mm").toString()
        } else {
            now.add(Calendar.DAY_OF_MONTH, -1)
            // 昨天
            if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) "昨天"
            else info("MM-dd")
        }
    }
    "explain" -> {
        // 今天
        val now = Calendar.getInstance()
        // "explain" looks forward rather than back: it labels today and tomorrow, and any other
        // date gets a month and day without zero padding.
        if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) "今天 ${info("HH:mm")}"
        else {
            // One day is added to now, so the second check matches tomorrow; Calendar.add carries
            // over into the next month or year.
            now.add(Calendar.DAY_OF_MONTH, 1)
            // 明天
            if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) "明天 ${info("HH:mm")}"
            else "${info("MM-dd_CH_without_zero")} ${info("HH:mm")}"
        }
    }
    "comments" -> {
        // 当天：秒 → 分钟 → 小时
        val now = Calendar.getInstance()
        if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) {
            // The difference is in whole seconds because both values are truncated by
            // timeInSeconds. A Calendar later than now gives a negative value, which falls into
            // the "刚刚" branch.
            val second = now.timeInSeconds() - timeInSeconds()
            when {
                second < 1 -> "刚刚"
                // For example, a 90-second difference skips this branch and gives 90 / 60 = 1,
                // shown as "1分钟前"; 7300 seconds gives 7300 / 3600 = 2, shown as "2小时前".
                second < 1 * 60 -> "${second}秒前"
                second < 1 * 60 * 60 -> "${second / 60}分钟前"
                second < 1 * 24 * 60 * 60 -> "${second / 60 / 60}小时前"
                else -> info("HH:mm")
            }
        } else {
            now.add(Calendar.DAY_OF_MONTH, -1)
            // 昨天
            if (now.get(Calendar.YEAR) == get(Calendar.YEAR) && now.get(Calendar.MONTH) == get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == get(Calendar.DAY_OF_MONTH)) "昨天 ${info("HH:mm")}"
            else "${info("MM-dd")} ${info("HH:mm")}"
        }
    }
    "MM-dd_CH" -> "${(get(Calendar.MONTH) + 1).zeroFill()}月${get(Calendar.DAY_OF_MONTH).zeroFill()}日"
    "MM-dd_CH_without_zero" -> "${get(Calendar.MONTH) + 1}月${get(Calendar.DAY_OF_MONTH)}日"
    "MM-dd" -> "${(get(Calendar.MONTH) + 1).zeroFill()}-${get(Calendar.DAY_OF_MONTH).zeroFill()}"
    else -> ""
}.toString()

/** 按格式把字符串时间转成 Calendar，无法解析时返回 null */
fun String.calendar(format: String): Calendar? {
    // An empty input returns null at once without logging; a null receiver is not possible because
    // the receiver is a non-null String.
    if (isEmpty()) return null

    // Parsing relies on fixed character positions, so the input must match the format exactly with
    // zero-padded fields. A shorter string throws, the exception is caught, and the method falls
    // through to log and return null.
    try {
        if ("yyyy-MM-dd" == format) {
            // '2017-02-23'
            val calendar = Calendar.getInstance()
            // For example, "2017-02-23" gives 2017, then "02" minus 1 equals 1 (February, because
            // Calendar months start at 0), then 23. The time is set to midnight.
            calendar.set(substring(0, 4).toInt(), substring(5, 7).toInt() - 1, substring(8, 10).toInt(), 0, 0, 0)
            return calendar
        } else if ("yyyy-MM-dd HH:mm" == format) {
            // '2017-02-23 12:56'
            val calendar = Calendar.getInstance()
            calendar.set(
                    substring(0, 4).toInt(),
                    substring(5, 7).toInt() - 1,
                    substring(8, 10).toInt(),
                    substring(11, 13).toInt(),
                    substring(14, 16).toInt(), 0
            )
            return calendar
        } else if ("yyyy-MM-dd HH:mm:ss" == format) {
            // '2017-02-23 12:56:12'
            val calendar = Calendar.getInstance()
            calendar.set(
                    substring(0, 4).toInt(),
                    substring(5, 7).toInt() - 1,
                    substring(8, 10).toInt(),
                    substring(11, 13).toInt(),
                    substring(14, 16).toInt(),
                    substring(17, 19).toInt()
            )
            return calendar
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // Reached both when an exception occurs and when the format matches none of the three
    // supported patterns.
    logd("can not parse [$this] to Calendar")

    return null
}

/** 秒级时间戳转格式化字符串 */
fun Long?.secondsDayTimeInfo(format: String = "yyyy-MM-dd HH:mm") =
        if (this == null || this == 0L) "" else this.calendar().info(format)

/** 秒级时间戳转格式化字符串 */
fun Long?.convertToTimeInfo(format: String = "yyyy-MM-dd HH:mm") =
        if (this == null || this == 0L) "" else this.calendar().info(format)

/** 小于 10 的数字补零 */
fun Int.zeroFill() = if (this < 10) "0$this" else "$this"

/** 小于 10 的数字补零 */
fun Long.zeroFill() = if (this < 10) "0$this" else "$this"

/**
 * 数字字符串保留两位小数
 */
fun String?.zeroTrim(): String {
    var s = ""
    try {
        // A null receiver throws on !!, and non-numeric text throws in toFloat. Both are caught
        // and give "". For example, "3.14159" gives "3.14", while "3" gives "3.0", because
        // toDecimal returns a Float's toString, which drops trailing zeros but always keeps one
        // decimal.
        s = this!!.toFloat().toDecimal(2)
    } catch (e: Exception) {
        // 无法解析时返回空字符串
    }
    return s
}

/**
 * 当前时间的 Calendar
 */
fun calendar(): Calendar = Calendar.getInstance()

/**
 * 秒级时间戳转 Calendar
 */
fun Long?.calendar(): Calendar {
    // A null timestamp leaves the Calendar at the current time instead of returning null.
    val calendar = Calendar.getInstance()
    if (this != null) {
        // Seconds are converted to milliseconds; the multiplication is done in Long, so realistic
        // timestamps do not overflow.
        calendar.timeInMillis = this * 1000
    }
    return calendar
}

/**
 * 获取 Calendar 的秒级时间戳
 */
fun Calendar.timeInSeconds(): Long {
    // Integer division truncates the milliseconds; for example, 1500 ms gives 1 second.
    return this.timeInMillis / 1000
}

/**
 * 按年月日获取当天零点的 Calendar
 */
fun Any.secondsMonthSecondsStartCalendar(year: Int, month: Int, day: Int = 1): Calendar = calendar().apply {
    set(Calendar.YEAR, year)
    set(Calendar.MONTH, month)
    set(Calendar.DATE, day)
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * 秒级时间戳所在日零点的秒级时间戳
 */
fun Long.calendarSecond2Today000(): Long {
    val today000Second: Long
    // The fields are reset in the default time zone, so the result is local midnight. For example,
    // a timestamp at 15:30 local time gives 00:00 of the same local day.
    val tempCalendar = this.calendar()
    tempCalendar.set(Calendar.HOUR_OF_DAY, 0)
    tempCalendar.set(Calendar.MINUTE, 0)
    tempCalendar.set(Calendar.SECOND, 0)
    tempCalendar.set(Calendar.MILLISECOND, 0)
    today000Second = tempCalendar.timeInSeconds()
    return today000Second
}

/**
 * 字符串加载图片，为空时显示占位图
 */
fun String?.asImageInto(view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.default_picture) {
    // A null view does nothing. A null or empty string shows the placeholder resource directly;
    // the placeholder is not passed to Glide, so a failed load shows no placeholder.
    if (view == null) return
    if (isNullOrEmpty()) {
        placeHolder?.let { view.setImageResource(it) }
    } else {
        // Glide is bound to the view's context, and the request is tied to that context's
        // lifecycle.
        Glide.with(view.context).load(this).apply(go).transition(GlideOptions.CrossFade).into(view)
    }
}

fun String?.asImageInto(view: ImageView, placeHolder: Int) {
    if (isNullOrEmpty()) {
        view.setImageResource(placeHolder)
    } else {
        // The same resource serves as both the loading placeholder and the error image, so a
        // failed URL still leaves the placeholder showing.
        Glide.with(view.context).load(this).apply(GlideOptions.Origin.placeholder(placeHolder).error(placeHolder)).into(view)
    }
}

fun Any.centerCropRounded4(): RequestOptions = GlideOptions.CenterCrop_Rounded_4

/**
 * A new RequestOptions is built on each call, with a transparent placeholder and normal priority.
 */
fun Any.centerCrop(): RequestOptions = RequestOptions().centerCrop().placeholder(android.R.color.transparent).priority(Priority.NORMAL)

fun Any.circleCrop(): RequestOptions = RequestOptions().circleCrop().placeholder(android.R.color.transparent).priority(Priority.NORMAL)

fun ImageView.load(url: String?, go: RequestOptions? = null, placeHolder: Int? = null) {
    // A null URL returns without touching the view, so it keeps whatever image it had before.
    if (url == null) return
    // Four cases follow: no options and no placeholder; options only; placeholder only, which
    // starts from GlideOptions.Origin; and both, where the placeholder and error image are added
    // onto the options the caller passed.
    if (placeHolder == null) {
        if (go != null) Glide.with(context).load(url).apply(go).into(this)
        else Glide.with(context).load(url).into(this)
    } else if (go == null) {
        Glide.with(context).load(url).apply(GlideOptions.Origin.placeholder(placeHolder).error(placeHolder)).into(this)
    } else {
        Glide.with(context).load(url).apply(go.placeholder(placeHolder).error(placeHolder)).into(this)
    }
}

/**
 * Uri 加载图片，为空时显示占位图
 */
fun Uri?.asImageInto(view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.default_picture) {
    // Mirrors the String variant: a null Uri shows the placeholder directly, and a non-null Uri is
    // loaded with a cross-fade.
    if (view == null) return
    if (this == null) {
        placeHolder?.let { view.setImageResource(it) }
    } else {
        Glide.with(view.context).load(this).apply(go).transition(GlideOptions.CrossFade).into(view)
    }
}

fun Uri?.asImageInto(view: ImageView, placeHolder: Int) {
    if (this == null) {
        view.setImageResource(placeHolder)
    } else {
        Glide.with(view.context).load(this).apply(GlideOptions.Origin.placeholder(placeHolder).error(placeHolder)).into(view)
    }
}

/**
 * 判断 Activity 是否停用或者销毁
 */
fun Activity?.isAlive(): Boolean {
    // Returns true only when the Activity is non-null and not finishing; this is the guard used by
    // the keyboard helpers.
    return this != null && !isFinishing
}

/**
 * 判断这个 View 对应的 Activity 是否存活
 */
fun View?.isAlive(): Boolean {
    // A View with no Activity in its context chain makes activity() throw rather than return
    // false.
    return if (this == null) false else this.activity().isAlive()
}

/**
 * 通过 View 获取对应的 Activity
 */
fun View.activity(): Activity = Candy.activity(this)

/**
 * The cast to Context selects the Context-based lookup rather than the View-based one.
 */
fun Activity.activity(): Activity = Candy.activity(this as Context)

/**
 * 通过 Context 获取对应的 Activity，找不到时抛出异常
 */
fun Context.activity(): Activity {
    // DecorContext 需要通过其持有的 PhoneWindow 取得 Activity
    if (javaClass.name.contains("com.android.internal.policy.DecorContext")) {
        // Reflection reads the DecorContext's mPhoneWindow field and calls its getContext. If any
        // step fails, the stack trace is printed and the lookup falls through to the wrapper walk
        // below.
        try {
            val field: Field = javaClass.getDeclaredField("mPhoneWindow")
            field.isAccessible = true
            val obj = field.get(this)
            val m1: Method = obj.javaClass.getMethod("getContext")
            return m1.invoke(obj) as Activity
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // Unwraps nested ContextWrapper instances through baseContext until an Activity is found.
    var context: Context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    // Reached when the chain ends at a context that is not a ContextWrapper. For example, starting
    // from the Application context, its base context is not an Activity and not a wrapper, so this
    // throws.
    throw RuntimeException("can not find activity from this context")
}

/**
 * 通过Fragment 获取对应的 Activity，未存活返回 null
 */
fun android.support.v4.app.Fragment.activity(): Activity? {
    // A detached Fragment has a null activity, and a finishing host is also treated as
    // unavailable.
    if (activity == null || activity!!.isFinishing) {
        return null
    }
    return activity
}

/**
 * Activity 跳转
 */
fun Activity.startActivity(cls: Class<*>, params: Map<String, Any> = emptyMap(), closeSelf: Boolean = false) {
    val intent = Intent(this, cls)

    // Every value must be one of the listed types. Any other type throws before startActivity, so
    // nothing is started and the current Activity is not finished.
    for ((key, value) in params) {
        when (value) {
            is String -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("not support startActivity windowParams type -> $key $value")
        }
    }

    logd("startActivity ${javaClass.simpleName} to [$cls] ~")
    // finish() is called only after the new Activity has been started, so the transition goes from
    // this page to the new one.
    startActivity(intent)

    // 关闭当前页
    if (closeSelf) finish()
}

/**
 * Activity 跳转
 */
fun android.support.v4.app.Fragment.startActivity(cls: Class<*>, params: Map<String, Any> = emptyMap(), closeSelf: Boolean = false) {
    // Does nothing when the Fragment is detached or its host is finishing.
    this.activity()?.startActivity(cls, params, closeSelf)
}


/**
 * Activity 跳转
 */
fun View.startActivity(cls: Class<*>, params: Map<String, Any> = emptyMap(), closeSelf: Boolean = false) {
    // Throws through activity() if this View has no host Activity.
    activity().startActivity(cls, params, closeSelf)
}


/**
 * 跳转 Activity 前设置结果值
 */
fun Activity.setResultAndFinish(key: Array<out String>, value: Array<out String>) {
    // Keys and values are paired by index. A length mismatch logs and returns without setting a
    // result or finishing.
    if (key.size != value.size) {
        loge("setResultAndFinish ${javaClass.simpleName} param not mapping")
        return
    }

    val data = Intent()
    for (i in key.indices) {
        data.putExtra(key[i], value[i])
    }
    // The result is always RESULT_OK; the extras carry the values as Strings.
    setResult(Activity.RESULT_OK, data)
    finish()
}


/**
 * Activity 请求式跳转
 */
fun View.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<out String> = arrayOf(), value: Array<out String> = arrayOf()) {
    // activity() resolves the host, so the result is delivered to the Activity's onActivityResult,
    // not to a Fragment.
    activity().startActivityForResult(cls, requestCode, key, value)
}


/**
 * Fragment 请求式跳转
 */
fun android.support.v4.app.Fragment.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<out String> = arrayOf(), value: Array<out String> = arrayOf()) {
    // This reads the Fragment's activity property directly, so a detached Fragment returns, but a
    // finishing host is still used.
    val activity = activity ?: return
    activity.startActivityForResult(cls, requestCode, key, value)
}

/**
 * Activity 请求式跳转
 */
fun Activity.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<out String> = arrayOf(), value: Array<out String> = arrayOf()) {
    // Same key/value pairing rule as setResultAndFinish: a length mismatch logs and starts
    // nothing.
    if (key.size != value.size) {
        loge("startActivityForResult [$cls] param not mapping")
        return
    }
    val intent = Intent(this, cls)
    for (i in key.indices) {
        intent.putExtra(key[i], value[i])
    }
    startActivityForResult(intent, requestCode)
}

/**
 * 带动画的 view 显示消失效果
 */
fun View.anim(animRes: Int?, visible: Int?) {
    // Only VISIBLE, GONE and INVISIBLE are accepted; null or any other value leaves the view
    // unchanged.
    if (visible == null || visible != View.VISIBLE && visible != View.GONE && visible != View.INVISIBLE) {
        return
    }

    // If the view already has the target visibility, nothing happens, so the same animation does
    // not run twice.
    if (this.visibility == visible) return

    this.visibility = visible

    // A bad animation resource only logs; the visibility change above has already been applied.
    if (animRes != null) {
        try {
            startAnimation(AnimationUtils.loadAnimation(context, animRes))
        } catch (e: Exception) {
            loge("error startAnimation animRes [$animRes]")
            e.printStackTrace()
        }
    }

}

fun View.animDelay(animRes: Int, visible: Int, delayMillis: Long = Candy.DURATION) {
    val view = this
    // The delay runs through the host's asyncTask, so the host must be an RxAppCompatActivity, and
    // the call follows that Activity's attach lifecycle.
    activity().rx().asyncTask(Runnable { view.anim(animRes, visible) }, delayMillis)
}

// 极光统计
fun Activity.analyticsOnPageStart(name: String) {
    // Every page start and end call passes the application context, whatever the receiver type;
    // start and end should be reported with the same name.
    JAnalyticsInterface.onPageStart(App.get(), name)
}

fun Activity.analyticsOnPageEnd(name: String) {
    JAnalyticsInterface.onPageEnd(App.get(), name)
}

fun android.support.v4.app.Fragment.analyticsOnPageStart(name: String) {
    JAnalyticsInterface.onPageStart(App.get(), name)
}

fun android.support.v4.app.Fragment.analyticsOnPageEnd(name: String) {
    JAnalyticsInterface.onPageEnd(App.get(), name)
}

fun View.analyticsOnPageStart(name: String) {
    JAnalyticsInterface.onPageStart(App.get(), name)
}

fun View.analyticsOnPageEnd(name: String) {
    JAnalyticsInterface.onPageEnd(App.get(), name)
}

/**
 * 通过 Activity 上报事件
 */
fun Activity.analyticsOnEvent(event: String, keys:Array<String> = emptyArray(), values: Array<String> = emptyArray()) {
    // Keys and values are paired by index over keys; values must be at least as long as keys or an
    // index exception is thrown, and any extra values are ignored.
    val cEvent = CountEvent(event)
    keys.indices.forEach { cEvent.addKeyValue(keys[it], values[it]) }
    JAnalyticsInterface.onEvent(App.get(), cEvent)
}

/**
 * 通过 View 上报事件
 */
fun View.analyticsOnEvent(event: String, keys:Array<String> = emptyArray(), values: Array<String> = emptyArray()) {
    val cEvent = CountEvent(event)
    keys.indices.forEach { cEvent.addKeyValue(keys[it], values[it]) }
    JAnalyticsInterface.onEvent(App.get(), cEvent)
}

/**
 * One Gson instance is shared by toJson and both fromJson overloads.
 */
val gson = Gson()

/** Any 对象转 json 字符串 */
fun Any.toJson(any: Any?): String = gson.toJson(any)

fun Any.logd(text: String) {
    Candy.logd(text)
}

fun Any.loge(text: String) {
    Candy.loge(text)
}

/** json 字符串转对象 */
fun <T> Any.fromJson(json: String, classOfT: Class<T>): T = gson.fromJson(json, classOfT)

/** json 字符串转对象 */
fun <T> Any.fromJson(json: String, typeOfT: Type): T = gson.fromJson<T>(json, typeOfT)

/**
 * Colors are resolved against the application context, so Activity-specific theme attributes are
 * not applied.
 */
fun Any.compatGetColor(colorRes: Int) = ContextCompat.getColor(App.get(), colorRes)

/** 获取 drawable 并按比例设置边界 */
fun Any.compatGetDrawable(drawableRes: Int, scale: Float = 1f): Drawable {
    // Bounds must be set because setCompoundDrawables draws nothing without them. For example, a
    // 24×24 drawable with scale 1.5 gives bounds 36×36.
    val drawable = ContextCompat.getDrawable(App.get(), drawableRes)!!
    drawable.setBounds(0, 0, (drawable.minimumWidth * scale).toInt(), (drawable.minimumHeight * scale).toInt())
    return drawable
}

fun Any.toast(message: String, duration: Int = 0) {
    Candy.toast(message, duration)
}

/**
 * The BusEvent constructor is chosen by which arguments are non-null. An extra with a null data
 * value is dropped, and only the type is posted.
 */
fun Any.postEvent(type: Int, data: Any? = null, extra: Any? = null) {
    if (data != null && extra != null) {
        EventBus.getDefault().post(BusEvent(type, data, extra))
    } else if (data != null) {
        EventBus.getDefault().post(BusEvent(type, data))
    } else {
        EventBus.getDefault().post(BusEvent(type))
    }
}

/** 是否含有汉字 */
fun String.hasChinese(): Boolean = Regex("[\u4e00-\u9fa5]").containsMatchIn(this)

fun String.isFloat(): Boolean {
    // Any parse failure is logged and prints a stack trace before returning false.
    return try {
        toFloat()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        loge("[$this]")
        false
    }
}

fun Any.compatFromHtml(content: String): Spanned {
    // API 24 and above use the flagged overload; FROM_HTML_MODE_LEGACY keeps the same parsing as
    // the older single-argument call.
    return if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
    else Html.fromHtml(content)
}

fun Any.compatGetUriForFile(file: File): Uri {
    return if (Build.VERSION.SDK_INT >= 24) FileProvider.getUriForFile(App.get(), App.get().packageName + ".fileprovider", file)
    else Uri.fromFile(file)
}

fun Any.spReadBoolean(fileName: String, key: String, defaultValue: Boolean = false) = Candy.spReadBoolean(fileName, key, defaultValue)

fun Any.spReadInt(fileName: String, key: String, defaultValue: Int = 0) = Candy.spReadInt(fileName, key, defaultValue)

fun Any.spReadLong(fileName: String, key: String, defaultValue: Long = 0L) = Candy.spReadLong(fileName, key, defaultValue)

fun Any.spReadString(fileName: String, key: String, defaultValue: String = ""): String = Candy.spReadString(fileName, key, defaultValue)

/**
 * The value is passed on as Any, so the supported types are whatever spWrite accepts.
 */
fun Any.spWrite(fileName: String, key: String, value: Any) {
    Candy.spWrite(fileName, key, value)
}

/** 当前时间的格式化字符串 */
fun Any.obtainTimeInfo(format: String) = (System.currentTimeMillis() / 1000).convertToTimeInfo(format)

/** 加密后写入 SharedPreferences */
@Throws(Exception::class)
fun Any.spWriteEncrypt(fileName: String, key: String, value: String) {
    // The logs record only the file and key, never the value or the ciphertext.
    logd("App spWriteEncrypt before [$fileName][$key]")
    val encrypted = AES.encrypt(value, "your-16-byte-key")
    logd("App spWriteEncrypt after  [$fileName][$key]")
    // The ciphertext is written through spWrite, so spReadDecrypt must be used to read it back.
    spWrite(fileName, key, encrypted)
}

/** 从 SharedPreferences 读取并解密 */
@Throws(Exception::class)
fun Any.spReadDecrypt(fileName: String, key: String, defaultValue: String = ""): String {
    // A missing key gives defaultValue, which is then passed to decrypt. Decryption failures are
    // not caught here and propagate to the caller, as declared by @Throws.
    val content = spReadString(fileName, key, defaultValue)
    logd("App spReadDecrypt before [$fileName][$key]")
    val decrypted = AES.decrypt(content, "your-16-byte-key")
    logd("App spReadDecrypt after  [$fileName][$key]")
    return decrypted
}

/** Activity 转 RxAppCompatActivity */
fun Activity.rx(): RxAppCompatActivity = this as RxAppCompatActivity

/** Activity 转 BaseActivity */
fun Activity.base(): BaseActivity = this as BaseActivity

/**
 * 初始化 vlayout 的 RecyclerView 并添加子 Adapter
 */
fun RecyclerView.initialAdapter(adapters: List<DelegateAdapter.Adapter<RecyclerView.ViewHolder>>): DelegateAdapter {
    // The VirtualLayoutManager must be attached as layoutManager before the DelegateAdapter is
    // built on it, because the delegate adapter lays out its children through that manager.
    itemAnimator = FadeInAnimator()
    val virtualLayoutManager = VirtualLayoutManager(context)
    layoutManager = virtualLayoutManager
    val delegateAdapter = DelegateAdapter(virtualLayoutManager)
    adapter = delegateAdapter
    // Child adapters are added in list order, and that order sets their order on screen.
    adapters.forEach { delegateAdapter.addAdapter(it) }
    delegateAdapter.notifyDataSetChanged()
    return delegateAdapter
}

/** 滑动到底部时回调 */
fun RecyclerView.addScrollToBottomListener(run: Runnable) {
    // The layoutManager is cast to LinearLayoutManager, so a compatible manager must be set before
    // this call or a ClassCastException is thrown.
    ScrollHelper.init(this, layoutManager as LinearLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
        override fun onScrollToBottom() {
            run.run()
        }
    })
}

/** 初始化下拉刷新 */
fun PtrFrameLayout.initialPullEvent(refreshBegin: Runnable, scrollableView: View, header: String = "default", pinContent: Boolean = false) {
    // Any header value other than "default" or "material" leaves the header unconfigured.
    if (header == "default") PtrHeaderHelper.initDefault(context, this)
    else if (header == "material") PtrHeaderHelper.initMaterial(context, this)
    setPinContent(pinContent)
    setPtrHandler(object : PtrHandler {
        override fun onRefreshBegin(frame: PtrFrameLayout?) {
            refreshBegin.run()
        }

        override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
            // Pull-down is allowed only when scrollableView is at its top; the content view passed
            // in by the framework is ignored.
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollableView, header)
        }
    })
}

fun RxAppCompatActivity.asyncTask(run: Runnable, delayMillis: Long = Candy.DURATION): Disposable {
    // The timer emits once after the delay. Errors are ignored by the empty handler, and the
    // returned Disposable can cancel the run before it fires.
    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS).requestSchedulers().attach(this)
            .subscribe({ _ -> run.run() }, {})
}

fun View.asyncTask(run: Runnable, delayMillis: Long = Candy.DURATION): Disposable {
    // The timer follows attach on this View instead of an Activity lifecycle.
    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS).requestSchedulers()
            .attach(this)
            .subscribe({ _ -> run.run() }, {})
}

fun RxFragment.asyncTask(run: Runnable, delayMillis: Long = Candy.DURATION): Disposable {
    // The timer follows attach on this Fragment.
    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS).requestSchedulers()
            .attach(this)
            .subscribe({ _ -> run.run() }, {})
}


fun RxAppCompatActivity.asyncInterval(initialDelay: Long = 1, period: Long = 1, run: Runnable): Disposable {
    // The interval is in seconds, unlike asyncTask, which uses milliseconds. The first tick comes
    // after initialDelay and later ticks every period seconds until the subscription is disposed.
    return Observable.interval(initialDelay, period, TimeUnit.SECONDS).requestSchedulers()
            .attach(this).subscribe({ _ -> run.run() }, {})
}

fun View.asyncInterval(initialDelay: Long = 1, period: Long = 1, run: Runnable): Disposable {
    // Same per-second interval, tied to this View through attach.
    return Observable.interval(initialDelay, period, TimeUnit.SECONDS).requestSchedulers()
            .attach(this).subscribe({ _ -> run.run() }, {})
}

fun RxFragment.asyncInterval(initialDelay: Long = 1, period: Long = 1, run: Runnable): Disposable {
    // Same per-second interval, tied to this Fragment through attach.
    return Observable.interval(initialDelay, period, TimeUnit.SECONDS).requestSchedulers()
            .attach(this).subscribe({ _ -> run.run() }, {})
}

fun Any.toastPicSubscribeUnhandledError(exception: Throwable) {
    // Only prints the error and shows a fixed toast; the exception is not rethrown.
    exception.printStackTrace()
    toast("出错了。菜逼开发人员认为可能内存不够，杀掉应用重新试试？")
}

/**
 * 设置背景点击水波纹效果（API 21 及以上）
 */
fun View.backgroundRipple(color: String = "black") {
    // Below API 21 the background is left unchanged, and any color other than "black" or "white"
    // is ignored.
    if (Build.VERSION.SDK_INT >= 21) {
        if (color == "black") setBackgroundResource(R.drawable.black_ripple)
        else if (color == "white") setBackgroundResource(R.drawable.white_ripple)
    }
}

/** convert dp to px */
fun Any.convertDpToPx(dp: Float) = Candy.convertDpToPx(dp)

/** set drawable left */
fun TextView.setDrawableLeft(resId: Int?) {
    // A null resource clears all four compound drawables, not only the left one.
    if (resId == null) setCompoundDrawables(null, null, null, null)
    else setCompoundDrawables(compatGetDrawable(resId), null, null, null)
}

/** set drawable right */
fun TextView.setDrawableRight(resId: Int?) {
    // As with setDrawableLeft, a null resource clears every side.
    if (resId == null) setCompoundDrawables(null, null, null, null)
    else setCompoundDrawables(null, null, compatGetDrawable(resId), null)
}

/**
 * 百分比小数转 STRING
 */
fun Float.toPercentDecimal(newScale: Int = 1): String {
    // For example, 0.256f times 100 gives 25.6; rounding half-up to one decimal keeps 25.6;
    // zeroTrim formats it to "25.6"; and "%" is then appended, giving "25.6%".
    val bigResult = BigDecimal((this * 100).toDouble()).setScale(newScale, BigDecimal.ROUND_HALF_UP)
    val floatResult = bigResult.toFloat()
    return floatResult.toString().zeroTrim() + "%"
}

/**
 * 小数转 STRING
 */
fun Float.toDecimal(newScale: Int= 1): String {
    // Rounding is half-up, but the result goes through Float.toString, so trailing zeros are
    // dropped. For example, 1.004f with a scale of 2 gives 1.00, which returns "1.0".
    val bigResult = BigDecimal(this.toDouble()).setScale(newScale, BigDecimal.ROUND_HALF_UP)
    val floatResult = bigResult.toFloat()
    return floatResult.toString()
}

/**
 * 未登录时跳转登录页，返回是否已登录
 */
private fun Any.launchLoginIfNecessary(activity: BaseActivity): Boolean {
    // When no user is logged in, the login screen slides in from the bottom and false is returned;
    // callers should stop their action on false.
    if (App.get().currentUser == null) {
        val loginIntent = Intent(activity, LoginActivity::class.java)
        // 跳转登陆界面
        activity.startActivity(loginIntent)
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
        return false
    }
    return true
}
/**
 * Launches LoginActivity as a side effect whenever it returns false.
 */
fun BaseActivity.isLogined() = launchLoginIfNecessary(this)

/**
 * base() casts the host, so the View must sit in a BaseActivity or a ClassCastException is thrown.
 */
fun View.isLogined() = launchLoginIfNecessary(activity().base())

/**
 * 获得已登陆的用户信息
 */
fun Any.currUser(): TouristInfo = App.get().currentUser!!
