/*
 * Collects extension functions that the rest of the app calls on Activity, View, Fragment,
 * Calendar, String, Long and Any. Most View and Fragment variants find their host Activity through
 * extractActivity or the activity property and then delegate to the Activity version, so they
 * quietly do nothing when no Activity is found. Several helpers check assertActivityAlive first,
 * so work that arrives after an Activity is finishing is skipped. Date helpers convert between
 * epoch seconds, Calendar and a fixed set of format keys. Others wrap App.get() for Gson,
 * resources, analytics, preferences and EventBus, and JvmName fixes the Java-facing class name to
 * ConstKt.
 */
@file:JvmName("ConstKt")

package com.garbelor.tourist

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.AnimRes
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import cn.jiguang.analytics.android.api.CountEvent
import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.security.AES
import com.garbelor.tourist.view.AlertDialog
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.functions.Consumer

import java.io.File
import java.lang.reflect.Type
import java.util.Calendar
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus

/*
 * App 扩展函数
 */

fun String.hasChinese(): Boolean = Pattern.compile("[\u4e00-\u9fa5]").matcher(this).find()

/**
 * Does nothing while the Activity is finishing. It uses the application-level input service with
 * the window token of the decor view.
 */
fun Activity.hideSoftKeyboard() {
    if (assertActivityAlive()) {
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null if the decor has not been created yet, and in that case no
        // hide call is made.
        window.peekDecorView()?.let { inputManager.hideSoftInputFromWindow(it.windowToken, 0) }
    }
}

fun View.hideSoftKeyboard() {
    extractActivity()?.hideSoftKeyboard()
}

/**
 * Focus is requested before showSoftInput, because the input method shows only for the view that
 * currently has focus.
 */
fun Activity.showSoftKeyboard(edit: EditText) {
    if (assertActivityAlive()) {
        edit.requestFocus()
        (App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(edit, 0)
    }
}

fun View.showSoftKeyboard(edit: EditText) {
    extractActivity()?.showSoftKeyboard(edit)
}

/**
 * Returns true only for a granted permission. A denial that can still be asked again only logs and
 * returns false. A denial marked never ask again also shows a dialog that can open this app's
 * system settings page, and still returns false.
 */
fun Activity.handlePermissionRequestResult(permission: Permission): Boolean {
    // 判断是否已经允许
    return if (permission.granted) {
        logd("${permission.name} granted !")
        true
    } else {
        // 判断是否需要显示请求权限提示
        if (permission.shouldShowRequestPermissionRationale) {
            logd("${permission.name} denied without never ask again !")
        } else {
            loge("${permission.name} denied never ask again !")
            // 如果为从不再询问，引导用户到设置页面手动授权
            val configName = when (permission.name) {
                Manifest.permission.ACCESS_COARSE_LOCATION -> "位置信息"
                Manifest.permission.CAMERA -> "相机"
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE -> "存储空间"
                Manifest.permission.READ_PHONE_STATE -> "读写手机设备号"
                Manifest.permission.READ_CONTACTS -> "通讯录"
                Manifest.permission.CALL_PHONE -> "电话"
                Manifest.permission.RECORD_AUDIO -> "麦克风"
                else -> "一些"
            }
            AlertDialog.Builder(this)
                    .setTitle("权限提示")
                    .setMessage("我们需要的 $configName 权限被你拒绝或者系统发生错误申请失败，请你到设置页面手动授权，否则部分功能无法正常使用！")
                    .setPositiveButton("去设置") { dialog, _ ->
                        dialog.dismiss()
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The package-scheme Uri tells the app-details settings screen which app
                        // to open.
                        intent.data = Uri.fromParts("package", App.get().packageName, null)
                        startActivity(intent)
                    }
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
        }
        false
    }
}

/**
 * requestEach emits one Permission per name, and each is passed through
 * handlePermissionRequestResult. all() then reduces them to a single Boolean that is true only if
 * every result was true. RxJava's all() emits false at the first false and ends there, and an
 * empty array yields true. The subscription is disposed on DESTROY, so requestResult is not called
 * after the Activity is destroyed.
 */
fun RxAppCompatActivity.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    if (assertActivityAlive()) {
        RxPermissions(this)
                .requestEach(*permissions)
                .all { handlePermissionRequestResult(it) }
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(requestResult)
    }
}

fun View.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    if (assertActivityAlive()) {
        extractActivity()?.run {
            // If the host Activity is not an RxAppCompatActivity, nothing is requested and
            // requestResult is never called.
            if (this is RxAppCompatActivity) {
                RxPermissions(this)
                        .requestEach(*permissions)
                        .all { handlePermissionRequestResult(it) }
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribe(requestResult)
            }
        }
    }
}

fun View.extractActivity(): Activity? = Const.extractActivity(this)
fun Activity.extractActivity(): Activity? = Const.extractActivity(this)

/**
 * Builds the text by hand from Calendar fields instead of using a formatter. MONTH is zero-based,
 * hence the +1, and zeroFill pads to two digits. For example, month index 2 and day 5 under
 * "MM-dd" give "03-05". Any format key not listed here returns an empty string.
 */
fun Calendar.info(format: String): String {
    return when (format) {
        "yyyyMMdd" -> "${this[Calendar.YEAR]}${(this[Calendar.MONTH] + 1).zeroFill()}${(this[Calendar.DATE]).zeroFill()}"
        "yyyy-MM-dd" -> "${this[Calendar.YEAR]}-${(this[Calendar.MONTH] + 1).zeroFill()}-${(this[Calendar.DATE]).zeroFill()}"
        "yyyy-MM-dd HH:mm" -> "${this[Calendar.YEAR]}-${(this[Calendar.MONTH] + 1).zeroFill()}-${(this[Calendar.DATE]).zeroFill()} ${(this[Calendar.HOUR_OF_DAY]).zeroFill()}:${(this[Calendar.MINUTE]).zeroFill()}"
        "yyyy-MM-dd HH:mm:ss" -> "${this[Calendar.YEAR]}-${(this[Calendar.MONTH] + 1).zeroFill()}-${(this[Calendar.DATE]).zeroFill()} ${(this[Calendar.HOUR_OF_DAY]).zeroFill()}:${(this[Calendar.MINUTE]).zeroFill()}:${(this[Calendar.SECOND]).zeroFill()}"
        "W_CH" -> arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")[(this[Calendar.DAY_OF_WEEK] - 1).coerceAtLeast(0)]
        "yyyy-MM-dd W_CH" -> "${this[Calendar.YEAR]}年${(this[Calendar.MONTH] + 1).zeroFill()}月${(this[Calendar.DATE]).zeroFill()}日 ${info("W_CH")}"
        "MM-dd_CH" -> "${(this[Calendar.MONTH] + 1).zeroFill()}月${(this[Calendar.DATE]).zeroFill()}日"
        "MM-dd_CH_without_zero" -> "${(this[Calendar.MONTH] + 1)}月${(this[Calendar.DATE])}日"
        "HH:mm" -> "${(this[Calendar.HOUR_OF_DAY]).zeroFill()}:${(this[Calendar.MINUTE]).zeroFill()}"
        "MM-dd" -> "${(this[Calendar.MONTH] + 1).zeroFill()}-${(this[Calendar.DATE]).zeroFill()}"
        "message" -> {
            // c is today. The second branch mutates c to yesterday inside the condition, and it is
            // only evaluated after the today check has failed.
            val c = Calendar.getInstance()
            when {
                // Only year, month and date are compared, so any time on the current calendar day
                // counts as today.
                c[Calendar.YEAR] == this[Calendar.YEAR] && c[Calendar.MONTH] == this[Calendar.MONTH] && c[Calendar.DATE] == this[Calendar.DATE] -> info("HH:mm")
                c.apply { add(Calendar.DATE, -1) }[Calendar.YEAR] == this[Calendar.YEAR] && c[Calendar.MONTH] == this[Calendar.MONTH] && c[Calendar.DATE] == this[Calendar.DATE] -> "昨天 ${info("HH:mm")}"
                else -> "${info("yyyy-MM-dd")} ${info("HH:mm")}"
            }
        }
        "messageList" -> {
            val c = Calendar.getInstance()
            when {
                c[Calendar.YEAR] == this[Calendar.YEAR] && c[Calendar.MONTH] == this[Calendar.MONTH] && c[Calendar.DATE] == this[Calendar.DATE] -> info("HH:mm")
                // The else branch covers older times and any time after yesterday that is not
                // today, such as future days.
                c.apply { add(Calendar.DATE, -1) }[Calendar.YEAR] == this[Calendar.YEAR] && c[Calendar.MONTH] == this[Calendar.MONTH] && c[Calendar.DATE] == this[Calendar.DATE] -> "昨天"
                else -> info("MM-dd")
            }
        }
        "comments" -> {
            val c = Calendar.getInstance()
            when {
                c[Calendar.YEAR] == this[Calendar.YEAR] && c[Calendar.MONTH] == this[Calendar.MONTH] && c[Calendar.DATE] == this[Calendar.DATE] -> {
                    // Both values are whole seconds. For example, 125 seconds ago gives "2分钟前"
                    // through integer division by 60, and 7300 seconds ago gives "2小时前".
                    val diff = c.timeInSeconds() - this.timeInSeconds()
                    when {
                        // A time later than now gives a negative diff, which also lands in the
                        // first branch.
                        diff < 1 -> "刚刚"
                        diff < 60 -> "${diff}秒前"
                        diff < 3600 -> "${diff / 60}分钟前"
                        diff < 24 * 3600 -> "${diff / 3600}小时前"
                        else -> info("HH:mm")
                    }
                }
                c.apply { add(Calendar.DATE, -1) }[Calendar.YEAR] == this[Calendar.YEAR] && c[Calendar.MONTH] == this[Calendar.MONTH] && c[Calendar.DATE] == this[Calendar.DATE] -> "昨天 ${info("HH:mm")}"
                else -> "${info("MM-dd")} ${info("HH:mm")}"
            }
        }
        else -> ""
    }
}

/**
 * Integer division drops the milliseconds.
 */
fun Calendar.timeInSeconds() = timeInMillis / 1000

/**
 * Parses by fixed character positions, so the string must follow the format exactly, with
 * two-digit fields. Year is chars 0..3, month 5..6, day 8..9, hour 11..12, minute 14..15 and
 * second 17..18. An empty string returns null at once. An unknown format leaves c null, and a
 * short or non-numeric string throws inside the try, so both log and return null.
 */
fun String.calendar(format: String): Calendar? {
    var c: Calendar? = null
    if (this.isEmpty()) return null
    try {
        when (format) {
            "yyyy-MM-dd" -> {
                Calendar.getInstance().let {
                    c = it
                    // Month is decremented because Calendar months are zero-based, so "03" becomes
                    // 2. set() leaves MILLISECOND at its value from getInstance().
                    c?.set(substring(0, 4).toInt(), substring(5, 7).toInt() - 1, substring(8, 10).toInt(), 0, 0, 0)
                }
            }
            "yyyy-MM-dd HH:mm" -> {
                Calendar.getInstance().let {
                    c = it
                    c?.set(substring(0, 4).toInt(), substring(5, 7).toInt() - 1, substring(8, 10).toInt(), substring(11, 13).toInt(), substring(14, 16).toInt(), 0)
                }
            }
            "yyyy-MM-dd HH:mm:ss" -> {
                Calendar.getInstance().let {
                    c = it
                    c?.set(substring(0, 4).toInt(), substring(5, 7).toInt() - 1, substring(8, 10).toInt(), substring(11, 13).toInt(), substring(14, 16).toInt(), substring(17, 19).toInt())
                }
            }
        }
    } catch (parseError: Exception) {
        parseError.printStackTrace()
        c = null
    }
    if (c == null) {
        logd("can not parse [$this] to Calendar")
    }
    return c
}

/**
 * With a null or empty string, the placeholder resource is shown directly and Glide is not called.
 * Passing placeHolder = null then leaves the view unchanged. Otherwise the same resource is used
 * as both placeholder and error image, on top of the given options, with a cross-fade.
 */
fun String?.asImageInto(view: ImageView, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.default_picture) {
    if (this == null || this.isEmpty()) {
        if (placeHolder != null) {
            view.setImageResource(placeHolder)
        }
    } else {
        val rbd = Glide.with(view.context).load(this)
        if (placeHolder != null) {
            rbd.apply(go.placeholder(placeHolder).error(placeHolder))
        }
        rbd.transition(GlideOptions.CrossFade).into(view)
    }
}

/**
 * Uses GlideOptions.Origin with no cross-fade and always requires a placeholder.
 */
fun String?.asImageInto(view: ImageView, placeHolder: Int) {
    if (this == null || this.isEmpty()) {
        view.setImageResource(placeHolder)
    } else {
        Glide.with(view.context).load(this).apply(GlideOptions.Origin.placeholder(placeHolder).error(placeHolder)).into(view)
    }
}

/**
 * Same flow as the String version, but only null counts as missing, since a Uri has no empty form
 * here.
 */
fun Uri?.asImageInto(view: ImageView, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.default_picture) {
    if (this == null) {
        if (placeHolder != null) {
            view.setImageResource(placeHolder)
        }
    } else {
        val rbd = Glide.with(view.context).load(this)
        if (placeHolder != null) {
            rbd.apply(go.placeholder(placeHolder).error(placeHolder))
        }
        rbd.transition(GlideOptions.CrossFade).into(view)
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
 * Pads single digits only. For example, 7 gives "07", while 12 stays "12".
 */
fun Int.zeroFill() = if (this < 10) "0$this" else "" + this
fun Long.zeroFill() = if (this < 10) "0$this" else "" + this

/**
 * Trims trailing zeros from decimal text. "12.00" gives "12", "12.0" gives "12" and "12.50" gives
 * "12.5". Null gives "", and text with no matching suffix, such as "12.05" or "100", comes back
 * unchanged.
 */
fun String?.zeroTrim(): String {
    return if (this == null) {
        ""
    } else if (this.endsWith(".00")) {
        this.substring(0, this.length - 3)
    } else if (this.endsWith(".0")) {
        this.substring(0, this.length - 2)
    } else if (this.endsWith(".10") || this.endsWith(".20") || this.endsWith(".30") || this.endsWith(".40") || this.endsWith(".50") || this.endsWith(".60") || this.endsWith(".70") || this.endsWith(".80") || this.endsWith(".90")) {
        this.substring(0, this.length - 1)
    } else {
        this
    }
}

/**
 * The receiver is epoch seconds, not milliseconds. Null or 0 gives "" rather than a formatted
 * time.
 */
fun Long?.convertToTimeInfo(format: String = "yyyy-MM-dd HH:mm") = if (this == null || this == 0L) "" else calendar().info(format)
/**
 * The value is multiplied by 1000 to get milliseconds. A null receiver keeps the current time.
 */
fun Long?.calendar() = Calendar.getInstance().also { if (this != null) it.timeInMillis = this * 1000 }

/**
 * Takes epoch seconds and returns the epoch seconds of local midnight at the start of that day.
 */
fun Long.calendarSecond2Today000(): Long {
    val c = this.calendar()
    c[Calendar.HOUR_OF_DAY] = 0
    c[Calendar.MINUTE] = 0
    c[Calendar.SECOND] = 0
    // MILLISECOND is cleared too, so the division in timeInSeconds is exact.
    c[Calendar.MILLISECOND] = 0
    return c.timeInSeconds()
}

/*
 *  检测 当前 Activity/View 的句柄是否被销毁
 */
fun Activity?.assertActivityAlive() = if (this == null || this.isFinishing) false else true
/**
 * True only when the view is non-null, has a resolvable Activity, and that Activity is not
 * finishing.
 */
fun View?.assertActivityAlive() = if (this == null || this.extractActivity()?.assertActivityAlive() != true) false else true

// 判断当前是否已登录，未登录则跳转到登录页
fun Activity.assertCurrentUser() = this.assertLogin()
/**
 * Returns false when no Activity can be found, and then no login screen is opened.
 */
fun View.assertCurrentUser() = if (this.extractActivity()?.assertLogin() == true) true else false

/**
 * With no current user, this opens LoginActivity using the slide-in-from-bottom transition and
 * returns false. The caller should stop its own action in that case.
 */
private fun Activity.assertLogin(): Boolean {
    val check = if (App.get().currentUser == null) {
        startActivity(Intent(this, LoginActivity::class.java))
        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
        false
    } else {
        true
    }
    return check
}

/*
 * Activity/Fragment/View 通过拓展函数跳转要传递的 key - value
 */
fun View.startActivity(cls: Class<*>, closeSelf: Boolean = false, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    // key and value are parallel arrays. key[i] is stored as an extra under value[i]'s pairing,
    // and every value is a String.
    this.extractActivity()?.startActivity(cls, closeSelf, key, value)
}
fun Fragment.startActivity(cls: Class<*>, closeSelf: Boolean = false, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    this.activity?.startActivity(cls, closeSelf, key, value)
}
/**
 * If the two arrays differ in length, the mismatch is logged and nothing is started. closeSelf
 * finishes this Activity only after the new one has been started.
 */
fun Activity.startActivity(cls: Class<*>, closeSelf: Boolean = false, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    when {
        key.size != value.size -> loge("startActivity ${this.javaClass.simpleName} to [$cls] param not mapping")
        else -> {
            logd("startActivity ${this.javaClass.simpleName} to [$cls] ~")
            val intent = Intent(this, cls)
            for (i in key.indices) {
                intent.putExtra(key[i], value[i])
            }
            startActivity(intent)
            if (closeSelf) finish()
        }
    }
}
/**
 * Always returns RESULT_OK with the given extras, then finishes. A length mismatch only logs and
 * leaves the Activity open.
 */
fun Activity.setResultAndFinish(key: Array<String>, value: Array<String>) {
    when {
        key.size != value.size -> loge("setResultAndFinish ${this.javaClass.simpleName} param not mapping")
        else -> {
            val intent = Intent()
            for (i in key.indices) {
                intent.putExtra(key[i], value[i])
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}

/**
 * For a Fragment caller, the request is sent through its Activity, so the result arrives at the
 * Activity's onActivityResult.
 */
fun View.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    this.extractActivity()?.startActivityForResult(cls, requestCode, key, value)
}
fun Fragment.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    this.activity?.startActivityForResult(cls, requestCode, key, value)
}
/**
 * Pairs keys and values the same way as startActivity. A length mismatch logs and sends no
 * request.
 */
fun Activity.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    when {
        key.size != value.size -> loge("startActivityForResult [$cls] param not mapping")
        else -> {
            val intent = Intent(this, cls)
            for (i in key.indices) {
                intent.putExtra(key[i], value[i])
            }
            startActivityForResult(intent, requestCode)
        }
    }
}

// 简化设置 View 显示动画的拓展函数
fun View.anim(@AnimRes animRes: Int?, visible: Int?) {
    // Acts only when visible is one of the three visibility constants and differs from the current
    // visibility, so repeated calls do not replay the animation.
    if (visible != null && (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) && this.visibility != visible) {
        // Visibility is changed before the animation starts, so the view is already in its new
        // state if the animation fails.
        this.visibility = visible
        if (animRes != null) {
            // A bad animation resource is logged and swallowed rather than thrown.
            try {
                this.startAnimation(AnimationUtils.loadAnimation(this.context, animRes))
            } catch (e: Exception) {
                loge("error startAnimation animRes [$animRes]")
                e.printStackTrace()
            }
        }
    }
}

// 延时执行，并且加入 Activity 的生命周期判断
fun Activity.postDelayedInLifecycle(r: Runnable, delayMillis: Long = Const.DURATION) {
    // The alive check runs when the delay ends, not when posting. A runnable whose Activity
    // finished meanwhile is dropped.
    App.mDispatcher.postDelayed({
        if (assertActivityAlive()) {
            r.run()
        }
    }, delayMillis)
}

fun Fragment.postDelayedInLifecycle(r: Runnable, delayMillis: Long = Const.DURATION) {
    this.activity?.postDelayedInLifecycle(r, delayMillis)
}
fun View.postDelayedInLifecycle(r: Runnable, delayMillis: Long = Const.DURATION) {
    this.extractActivity()?.postDelayedInLifecycle(r, delayMillis)
}

// 数据分析
fun Activity.analyticsOnPageStart(name: String) = JAnalyticsInterface.onPageStart(App.get(), name)
fun Activity.analyticsOnPageEnd(name: String) = JAnalyticsInterface.onPageEnd(App.get(), name)
fun Fragment.analyticsOnPageStart(name: String) = JAnalyticsInterface.onPageStart(App.get(), name)
fun Fragment.analyticsOnPageEnd(name: String) = JAnalyticsInterface.onPageEnd(App.get(), name)
fun View.analyticsOnPageStart(name: String) = JAnalyticsInterface.onPageStart(App.get(), name)
fun View.analyticsOnPageEnd(name: String) = JAnalyticsInterface.onPageEnd(App.get(), name)

/**
 * keys and values are parallel arrays, and values must be at least as long as keys. Each pair is
 * attached to the count event before it is sent.
 */
fun Activity.analyticsOnEvent(event: String, keys: Array<String> = emptyArray(), values: Array<String> = emptyArray()) {
    val cEvent = CountEvent(event)
    for (i in keys.indices) {
        cEvent.addKeyValue(keys[i], values[i])
    }
    JAnalyticsInterface.onEvent(App.get(), cEvent)
}
fun View.analyticsOnEvent(event: String, keys: Array<String> = emptyArray(), values: Array<String> = emptyArray()) {
    val cEvent = CountEvent(event)
    for (i in keys.indices) {
        cEvent.addKeyValue(keys[i], values[i])
    }
    JAnalyticsInterface.onEvent(App.get(), cEvent)
}

/*
 * 展示 Sneaker 提示
 */
fun Activity.sneakerError(message: String) = Const.sneakerError(this, message)
/**
 * Defaults are a white background, dark grey text and the info icon.
 */
fun Activity.sneaker(message: String, @DrawableRes iconRes: Int = R.mipmap.sneaker_info, bg: Int = Color.WHITE, txtColor: Int = 0xFF1F1F1F.toInt()) = Const.sneaker(this, message, iconRes, bg, txtColor)
fun View.sneakerError(message: String) {
    this.extractActivity()?.sneakerError(message)
}
fun View.sneaker(message: String, @DrawableRes iconRes: Int = R.mipmap.sneaker_info, bg: Int = Color.WHITE, txtColor: Int = 0xFF1F1F1F.toInt()) {
    this.extractActivity()?.sneaker(message, iconRes, bg, txtColor)
}

/*
 * Json、日志、资源、Toast 提示、BusEvent
 */
fun Any.toJson(any: Any?): String = App.get().gson().toJson(any)
fun Any.logd(text: String) = Const.logd(text)
fun Any.loge(text: String) = Const.loge(text)
/**
 * Takes a Class for plain types. The Type overload below is for generic types such as lists.
 */
fun <T> Any.fromJson(json: String, classOfT: Class<T>) = App.get().gson().fromJson<T>(json, classOfT)
fun <T> Any.fromJson(json: String, typeOfT: Type) = App.get().gson().fromJson<T>(json, typeOfT)
fun Any.compatGetColor(@ColorRes colorRes: Int) = ContextCompat.getColor(App.get(), colorRes)
/**
 * The drawable is given bounds scaled from its minimum size. For example, with a 48x48 minimum and
 * scale 0.5 the bounds become 0,0,24,24, which compound-drawable and span callers need before
 * drawing.
 */
fun Any.compatGetDrawable(@DrawableRes drawableRes: Int, scale: Float = 1.0f) = ContextCompat.getDrawable(App.get(), drawableRes)!!.apply { setBounds(0, 0, (minimumWidth * scale).toInt(), (minimumHeight * scale).toInt()) }
fun Any.toast(message: String, duration: Int = Toast.LENGTH_SHORT) = Const.toast(message, duration)
/**
 * Picks the BusEvent constructor by which arguments are non-null. If data is null, extra is
 * dropped even when it is set.
 */
fun Any.postEvent(what: Int, data: Any? = null, extra: Any? = null) = when {
    data != null && extra != null -> EventBus.getDefault().post(BusEvent(what, data, extra))
    data != null -> EventBus.getDefault().post(BusEvent(what, data))
    else -> EventBus.getDefault().post(BusEvent(what))
}

/**
 * Returns whether String.toFloat accepts the text. A failed parse, including the empty string,
 * prints the stack trace, logs the text and returns false.
 */
fun String.isFloat(): Boolean {
    var parseOk = false
    try {
        this.toFloat()
        parseOk = true
    } catch (parseErr: Exception) {
        parseErr.printStackTrace()
        loge("[$this]")
    }
    return parseOk
}

/**
 * From API N the two-argument call with legacy mode is used. Older versions only have the
 * one-argument form.
 */
fun Any.compatFromHtml(content: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(content)
fun Any.compatGetUriForFile(file: File): Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // On API N and above a content Uri is built through FileProvider. The authority is the package
    // name plus ".fileprovider", which has to match a provider declared for the app. Older
    // versions use a plain file Uri.
    FileProvider.getUriForFile(App.get(), App.get().packageName + ".fileprovider", file)
} else {
    Uri.fromFile(file)
}

/*
 * SharePreferences
 */
fun Any.spReadBoolean(fileName: String, key: String, defaultValue: Boolean = false) = Const.spReadBoolean(fileName, key, defaultValue)
fun Any.spReadInt(fileName: String, key: String, defaultValue: Int = 0) = Const.spReadInt(fileName, key, defaultValue)
fun Any.spReadLong(fileName: String, key: String, defaultValue: Long = 0) = Const.spReadLong(fileName, key, defaultValue)
fun Any.spReadString(fileName: String, key: String, defaultValue: String = "") = Const.spReadString(fileName, key, defaultValue)
fun Any.spWrite(fileName: String, key: String, value: Any) = Const.spWrite(fileName, key, value)
/**
 * Formats the current time in epoch seconds with the same format keys as Calendar.info.
 */
fun Any.obtainTimeInfo(format: String): String = (System.currentTimeMillis() / 1000).convertToTimeInfo(format)

/**
 * Encrypts value with AES before storing it as a String. Any exception from encryption propagates
 * to the caller and nothing is written.
 */
@Throws(Exception::class)
fun Any.spWriteEncrypt(fileName: String, key: String, value: String) {
    logd("App spWriteEncrypt before [$fileName][$key]")
    val encryptionStringALL = AES.encrypt(value, "abcdef0123456789")
    logd("App spWriteEncrypt after  [$fileName][$key]")
    spWrite(fileName, key, encryptionStringALL)
}
/**
 * Reads the stored String, or defaultValue, and decrypts it. Values written with plain spWrite are
 * not expected to decrypt. Exceptions propagate.
 */
@Throws(Exception::class)
fun Any.spReadDecrypt(fileName: String, key: String, defaultValue: String = ""): String {
    val encryptionString = spReadString(fileName, key, defaultValue)
    logd("App spReadDecrypt before [$fileName][$key]")
    val decryptedALL = AES.decrypt(encryptionString, "abcdef0123456789")
    logd("App spReadDecrypt after  [$fileName][$key]")
    return decryptedALL
}

/**
 * Finds the Activity behind a Context. A DecorContext is handled by reading its window field
 * through reflection. If that fails, the code falls through to unwrapping
 * ContextWrapper.baseContext until an Activity appears, and throws RuntimeException when the chain
 * ends without one.
 */
fun Context.activity(): Activity {
    // DecorContext 无法沿 baseContext 找到 Activity，通过反射取其 PhoneWindow 的 Context
    if (this.javaClass.name.contains("com.android.internal.policy.DecorContext")) {
        try {
            val field = this.javaClass.getDeclaredField("mPhoneWindow")
            field.isAccessible = true
            val obj = field.get(this)
            val getContextMethod = obj.javaClass.getMethod("getContext")
            // The cast throws ClassCastException if the window context is not an Activity, and the
            // catch below then falls back to the loop.
            return getContextMethod.invoke(obj) as Activity
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    throw RuntimeException("can not find activity from this context")
}

fun View.activity(): Activity = Const.extractActivity(this)
fun Activity.activity(): Activity = Const.extractActivity(this)

/**
 * An unchecked cast, which throws ClassCastException for an Activity that is not an
 * RxAppCompatActivity.
 */
fun Activity.rx(): RxAppCompatActivity = this as RxAppCompatActivity

/**
 * Like rx(), this cast throws if the Activity does not extend BaseActivity.
 */
fun Activity.base(): BaseActivity {
    return this as BaseActivity
}
