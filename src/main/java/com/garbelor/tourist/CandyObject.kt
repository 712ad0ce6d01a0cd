/*
 * Holds settings read lazily from the manifest meta-data, screen and package facts looked up on
 * every access, and small helpers for toasts, logging, hashing, QR codes, dates and
 * SharedPreferences. Most members reach the platform through App.get(), so they need the
 * application to exist first. The URL getters cache only a non-empty value.
 */
package com.garbelor.tourist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.utils.ActivityCollector
import com.garbelor.tourist.utils.StatusBarHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * App-wide constants and helpers. Kotlin calls Candy.x, Java calls Candy.INSTANCE.x; the
 * top-level functions of Candy.kt delegate here.
 */
object Candy {

    /**
     * Log tag shared by logd and loge.
     */
    private const val TAG = "tourist"

    /** Follows the manifest meta-data BUGLY_ENABLE_DEBUG, as App reads it. */
    val DEBUG: Boolean
        get() = App.get().debug

    /**
     * Base URL of the backend. Read on first use from the manifest meta-data SERVER_URL; a test
     * or a start run may set it before the first request.
     */
    var serverUrl: String = ""
        get() {
            // Only a non-empty value is kept. If SERVER_URL is missing, the field stays empty and
            // the meta-data is read again on every access. A non-empty value set earlier skips the
            // lookup entirely.
            if (field.isEmpty()) field = metaData().getString("SERVER_URL") ?: ""
            return field
        }

    /**
     * host:port that picture uploads go to, read on first use from the manifest meta-data
     * UPLOAD_HOST; empty (no such setting) means Qiniu's own upload hosts.
     */
    var uploadHost: String = ""
        get() {
            // An absent UPLOAD_HOST leaves the field empty, so this lookup repeats on every read.
            if (field.isEmpty()) field = metaData().getString("UPLOAD_HOST") ?: ""
            return field
        }

    /**
     * Base URL of WeChat's OAuth service (sns/oauth2/access_token, sns/userinfo) that WxHelper asks, read on first use
     * from the manifest meta-data WECHAT_OAUTH_URL; no such setting means WeChat's own host. A test may set it first.
     */
    var wechatOAuthUrl: String = ""
        get() {
            // The fallback host is stored too, so after the first read the meta-data is never
            // consulted again.
            if (field.isEmpty()) field = metaData().getString("WECHAT_OAUTH_URL") ?: "https://api.weixin.qq.com/"
            return field
        }

    /** CityInfo.type of a Chinese city (1 shl 2); international cities are 2. */
    const val CHINA = 4

    /** Joins and splits multi-valued text such as languages and tags. */
    const val DOT_SEPARATOR = "、"

    /** Default delay of asyncTask and animDelay, in milliseconds. */
    const val DURATION = 300L

    /** Page size of list requests. */
    const val FETCH_SIZE = 20

    /**
     * The application's metaData is null when the manifest declares none. The empty Bundle then
     * makes every getString above return null and fall back.
     */
    private fun metaData(): Bundle =
            App.get().packageManager.getApplicationInfo(App.get().packageName, PackageManager.GET_META_DATA).metaData
                    ?: Bundle()

    /**
     * Fetched anew on every read of appVersionCode or appVersionName.
     */
    private fun packageInfo(): PackageInfo = App.get().packageManager.getPackageInfo(App.get().packageName, 0)

    val appVersionCode: Int
        get() = packageInfo().versionCode

    val appVersionName: String
        get() = packageInfo().versionName ?: ""

    val screenWidth: Int
        get() = App.get().resources.displayMetrics.widthPixels

    val screenHeight: Int
        get() = App.get().resources.displayMetrics.heightPixels

    /** Height of the system status bar in px, 0 when the platform does not name one. */
    @get:JvmName("statusBarHeight")
    val statusBarHeight: Int
        get() {
            val res = App.get().resources
            // getIdentifier gives 0 when the platform defines no such dimension.
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) res.getDimensionPixelSize(id) else 0
        }

    /**
     * The property's getter is renamed statusBarHeight on the JVM, which frees this name for the
     * function; both return the same value.
     */
    fun getStatusBarHeight(): Int = statusBarHeight

    fun displayDensity(): Float = App.get().resources.displayMetrics.density

    /**
     * applyDimension gives a float that toInt truncates. For example, 3.5 dp at density 1.5 is
     * 5.25, which becomes 5 px.
     */
    fun convertDpToPx(dp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.get().resources.displayMetrics).toInt()

    fun convertSpToPx(sp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, App.get().resources.displayMetrics).toInt()

    /** Darkens a color by a fifth, keeping its alpha. */
    fun colorBurn(color: Int): Int {
        // Each channel is scaled by 0.8 and truncated, so 255 becomes 204 and 200 becomes 160.
        val burn = { c: Int -> (c * 0.8f).toInt() }
        return Color.argb(Color.alpha(color), burn(Color.red(color)), burn(Color.green(color)), burn(Color.blue(color)))
    }

    /**
     * Asks for dark status-bar text (dark = true) or light text. Returns true only when dark text
     * was applied, so callers darken the bar color otherwise.
     */
    fun setStatusBarDarkTheme(dark: Boolean, activity: Activity?): Boolean {
        // Below Android M the window is left untouched and false tells the caller to darken the
        // bar color instead.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        StatusBarHelper(activity.window).resetStatusBarDarkTheme(dark)
        // The result mirrors the request; it does not report what resetStatusBarDarkTheme did.
        return dark
    }

    fun activity(view: View): Activity = view.context.activity()

    fun activity(context: Context): Activity = context.activity()

    fun hasNetwork(): Boolean {
        val cm = App.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null and the result is false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** Opens the login screen over the top screen, or in a new task when no screen is open. */
    fun tryToLogin() {
        val top = ActivityCollector.obtainTop()
        // An open, alive screen handles it through its isLogined extension.
        if (top != null && top.isAlive()) {
            top.isLogined()
        } else {
            // Started from the application context with no Activity, so FLAG_ACTIVITY_NEW_TASK is
            // required.
            App.get().startActivity(Intent(App.get(), LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A black-on-white QR code of content, width x height px. */
    fun qrCode(content: String, width: Int, height: Int): Bitmap {
        // MARGIN 1 keeps a one-module quiet zone. encode throws WriterException when the content
        // cannot be encoded.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1))
        // The flat index maps row by row: with width 4, index 9 is x = 1, y = 2.
        val pixels = IntArray(width * height) { if (matrix.get(it % width, it / width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Total size in bytes of the files under folder; 0 for null or a missing folder. */
    fun calcFolderLength(folder: File?): Long =
            folder?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /** Calendar days from start to end, both counted: the same day gives 1. */
    fun timeInterval(start: Calendar, end: Calendar): Int {
        // Each calendar is cloned before being moved to its midnight, so the caller's calendars
        // stay unchanged.
        val dayStart = { c: Calendar ->
            (c.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
        // Rounding absorbs a daylight-saving hour between the two midnights.
        val days = Math.round((dayStart(end) - dayStart(start)).toDouble() / TimeUnit.DAYS.toMillis(1)).toInt()
        // Both ends count: Monday to Wednesday is 2 + 1 = 3. An end one day before the start gives
        // 0.
        return days + 1
    }

    /**
     * True only when err equals ERR_OK (0).
     */
    fun assertRespCode(entity: ApiEntity): Boolean = entity.err == ApiEntity.ERR_OK

    /** text cut to maxLength characters, with "…" when cut; "" for null. */
    fun simpleText(text: String?, maxLength: Int): String = when {
        text == null -> ""
        // Text at or under the limit is returned whole. Otherwise "abcdefg" with maxLength 5 gives
        // "abcde…", one character longer than maxLength.
        text.length <= maxLength -> text
        else -> text.substring(0, maxLength) + "…"
    }

    /** Shows a toast; off the main thread it is posted to the main thread. */
    fun toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // On a thread without a Looper, myLooper() is null, which also leads to posting through
        // App.mDispatcher.
        if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(App.get(), message, duration).show()
        else App.mDispatcher.post { Toast.makeText(App.get(), message, duration).show() }
    }

    fun logd(text: String) {
        Log.d(TAG, text)
    }

    fun loge(text: String) {
        Log.e(TAG, text)
    }

    /**
     * fileName selects the preferences file; MODE_PRIVATE limits it to this app.
     */
    private fun sp(fileName: String) = App.get().getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun spReadBoolean(fileName: String, key: String, defaultValue: Boolean = false) = sp(fileName).getBoolean(key, defaultValue)

    fun spReadInt(fileName: String, key: String, defaultValue: Int = 0) = sp(fileName).getInt(key, defaultValue)

    fun spReadLong(fileName: String, key: String, defaultValue: Long = 0L) = sp(fileName).getLong(key, defaultValue)

    /**
     * The null check covers a null from getString; the default is used then.
     */
    fun spReadString(fileName: String, key: String, defaultValue: String = ""): String =
            sp(fileName).getString(key, defaultValue) ?: defaultValue

    /** Writes a String, Boolean, Int, Long or Float; any other type throws IllegalArgumentException. */
    fun spWrite(fileName: String, key: String, value: Any) {
        // Each call opens its own editor, so every write is committed on its own.
        val editor = sp(fileName).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> throw IllegalArgumentException("spWrite does not support [$key] ${value.javaClass}")
        }
        // apply updates the in-memory values at once and writes to disk in the background. An
        // unsupported type has already thrown above, so nothing is written for it.
        editor.apply()
    }
}
