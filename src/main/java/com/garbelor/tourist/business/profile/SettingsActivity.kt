/*
 * Builds the settings screen: on creation it measures two on-disk image caches, shows their
 * combined size, and wires each row to an action such as opening an in-app web page, dialing,
 * copying a contact id, opening the app store, clearing caches, checking for updates or logging
 * out. Network work runs through requester() calls chained with requestSchedulers() and
 * attach(this), and results arrive in SimpleObserver.onSuccess. Login state is read from
 * App.get().currentUser once in onCreate, so the logout and user rows keep their visibility until
 * the screen is recreated.
 */
package com.garbelor.tourist.business.profile

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import cn.jpush.android.api.JPushInterface

import com.bumptech.glide.Glide
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.Linker
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.UpdateService
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.VersionInfo
import com.garbelor.tourist.business.WebActivity
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.logd
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toast
import com.garbelor.tourist.view.AlertDialog
import com.zxy.tiny.Tiny
import com.zxy.tiny.core.FileKit

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import io.rong.imlib.RongIMClient

import kotlinx.android.synthetic.main.settings_activity.*

import java.util.concurrent.TimeUnit

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // Both sizes are taken synchronously here, so the label shows the cache size at the moment
        // the screen opens and is only changed again by a successful clear.
        val tinyCacheSize = Candy.calcFolderLength(FileKit.getDefaultFileCompressDirectory())
        val glideCacheSize = Candy.calcFolderLength(Glide.getPhotoCacheDir(this))

        logd(this, "#httpCacheSize #tinyCacheSize $tinyCacheSize #glideCacheSize $glideCacheSize")
        vClearValue.text = calcClearValue(tinyCacheSize, glideCacheSize)

        layTipVideo.setOnClickListener { playTipVideo() }
        layRule1.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf(
                    "title" to "用户服务条款",
                    "url" to Linker.ruleUser,
                    "share" to "false"))
        }
        layRule2.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf(
                    "title" to "隐私政策",
                    "url" to Linker.rulePrivacy,
                    "share" to "false"))
        }
        layTel.setOnClickListener {
            val telephoneNumber = "021-55500123"
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephoneNumber))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        layQQ.setOnClickListener { launchQQCustomerService() }
        layWechat.setOnClickListener {
            val myClipboard = App.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val myClip = ClipData.newPlainText("text", vWechat.text)
            myClipboard.primaryClip = myClip
            toast("已复制微信号码")
        }
        layMark.setOnClickListener { toMark() }
        layClear.setOnClickListener {
            layClear.isEnabled = false
            vClearTitle.setTextColor(0xffaaaaaa.toInt())
            vClearLoading.visibility = View.VISIBLE
            val loading = vClearLoading.drawable
            if (loading != null && loading is AnimationDrawable) {
                loading.start()
            }
            // The 500 ms delay holds back the success emission, so the spinner stays visible for
            // at least that long after clearing finishes; the row is re-enabled only in the
            // success consumer.
            rxClearCache()
                    .delay(500, TimeUnit.MILLISECONDS)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(Consumer {
                        layClear.isEnabled = true
                        vClearValue.text = "0B"
                        vClearTitle.setTextColor(0xff1f1f1f.toInt())
                        val loadDrawable = vClearLoading.drawable
                        if (loadDrawable != null && loadDrawable is AnimationDrawable) {
                            loadDrawable.stop()
                        }
                        vClearLoading.visibility = View.GONE
                    }, Consumer {
                        // errors while clearing the cache are ignored
                    })
        }
        layAccountSecurity.setOnClickListener {
            // When isLogined() returns false the click does nothing more here and the account
            // screen is not opened.
            if (!layAccountSecurity.isLogined()) {
                return@setOnClickListener
            }
            layAccountSecurity.startActivity(AccountSecurityActivity::class.java)
        }
        layAbout.setOnClickListener { startActivity(AboutActivity::class.java) }
        layFeedback.setOnClickListener { startActivity(FeedbackActivity::class.java) }
        // Debug builds get " dev" appended to the version label, for example "伴个桔子 1.2.0 dev".
        vVersion.text = "伴个桔子 ${Candy.appVersionName}".run {
            if (App.get().debug) {
                "${this} dev"
            } else {
                this
            }
        }
        layVersion.setOnClickListener { requestCheckUpdate() }
        // Both the exit row and the user-function row are shown only when a user is present at
        // creation time.
        layExit.visibility = if (App.get().currentUser == null) View.GONE else View.VISIBLE
        layExit.setOnClickListener { requestLogout() }
        if (App.get().currentUser != null) {
            layUserFunc.visibility = View.VISIBLE
        } else {
            layUserFunc.visibility = View.GONE
        }
    }

    /**
     * Whole values print without decimals and others with one, so 2.0 gives "2" and 1.5 gives
     * "1.5"; the format rounds, so 1.96 gives "2.0".
     */
    private fun Float.parse(): String = if (this % 1 == 0F) {
        this.toInt().toString()
    } else {
        "%.1f".format(this)
    }

    /**
     * Sums both cache sizes and picks the largest unit below which the total falls: 900 gives "900
     * B", 1536 gives 1.5 and "1.5 KB", 3145728 gives 3 and "3 MB".
     */
    private fun calcClearValue(tiny: Long, glide: Long): String {
        val unit: Float = 1024F
        val total = tiny + glide
        return if (total < unit) {
            "${total} B"
        } else if (total < unit * unit) {
            "${(total / unit).parse()} KB"
        } else {
            "${(total / (unit * unit)).parse()} MB"
        }
    }

    /**
     * Clears the compression directory and Glide's disk cache, then emits true once and completes;
     * any exception thrown inside goes to the subscriber's error consumer.
     */
    internal fun rxClearCache(): Observable<Boolean> = Observable.create(ObservableOnSubscribe<Boolean> { e ->
        Tiny.getInstance().clearCompressDirectory()
        Glide.get(this).clearDiskCache()
        e.onNext(true)
        e.onComplete()
    })

    private fun isQQClientAvailable(context: Context): Boolean {
        // Flag 0 asks only for basic package info, which is enough to compare package names.
        val pinfo = context.packageManager.getInstalledPackages(0)
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                // Matching ignores case and returns on the first of the two accepted package
                // names; a null list gives false.
                if (pn.equals("com.tencent.qqlite", true) || pn.equals("com.tencent.mobileqq", true)) {
                    return true
                }
            }
        }
        return false
    }

    private fun isValidIntent(intent: Intent): Boolean {
        // An empty result means no activity can handle the intent, so starting it would throw.
        val activities = packageManager.queryIntentActivities(intent, 0)
        return !activities.isEmpty()
    }

    private fun launchQQCustomerService() {
        // If the client is installed but nothing handles the chat URI, the method returns without
        // starting anything or showing a toast.
        if (isQQClientAvailable(this)) {
            val qqNumber = "123456789"
            val url = "mqqwpa://im/chat?chat_type=wpa&uin=$qqNumber"
            val qqIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (isValidIntent(qqIntent)) {
                startActivity(qqIntent)
            }
            return
        }
        toast("似乎没有安装QQ")
    }

    private fun playTipVideo() {
        toast("视频路径尚未配置")
    }

    private fun toMark() {
        try {
            // Uses this app's own package name, so the store opens this app's listing.
            val uri = Uri.parse("market://details?id=${App.get().packageName}")
            val marketIntent = Intent(Intent(Intent.ACTION_VIEW, uri))
            startActivity(marketIntent)
        } catch (e: Exception) {
            toast("尚未安装任何手机应用市场")
        }
    }


    private fun requestCheckUpdate() {
        requester().queryVersion()
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<List<VersionInfo>, VersionInfo>() {
                override fun onSuccess(o: List<VersionInfo>) {
                    // Only the first entry whose versionType equals 3 is considered; if none
                    // matches, nothing is shown at all.
                    val receiver = o.firstOrNull { it.versionType == 3 }
                    receiver?.apply{
                        // An update is offered only when the server's versionCode is strictly
                        // greater than the installed one; equal or lower shows the up-to-date
                        // toast.
                        if (versionCode > Candy.appVersionCode) {
                            // When isUpdate is not 0 the dialog cannot be cancelled and has no
                            // dismiss button, so the update button is the only way to close it.
                            val builder = AlertDialog.Builder(this@SettingsActivity)
                                .setTitle("版本更新")
                                .setMessage(updateInfo)
                                .setCancelable(isUpdate == 0)
                                .setPositiveButton("立即更新") { dialog, _ ->
                                    dialog.dismiss()
                                    // The download service is started only when the storage
                                    // permission is granted; if it is denied, the dialog is
                                    // already dismissed and nothing else happens.
                                    requestPermissions(
                                        this@SettingsActivity,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        Consumer<Boolean> { allGranted ->
                                            if (allGranted) {
                                                Intent(this@SettingsActivity, UpdateService::class.java)
                                                    .apply {
                                                        // UpdateService reads the download address from the
                                                        // "apkUrl" extra.
                                                        putExtra("apkUrl", updateUrl)
                                                        startService(this)
                                                    }
                                            }
                                        }
                                    )
                                }
                            // The "later" button is added only for optional updates, matching the
                            // cancelable setting above.
                            if (isUpdate == 0) {
                                builder.setNegativeButton("以后再说") { dialog, _ ->
                                    dialog.dismiss()
                                }
                            }
                            builder.create()
                                .show()
                        } else {
                            this.toast("已是最新版本")
                        }
                    }
                }
            })
    }

    private fun requestLogout() {
        requester().logout()
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    // Local cleanup runs only after the server confirms the logout: the IM
                    // connection is closed, the push alias is deleted with sequence 1, and the
                    // user is cleared before the screen closes.
                    logd(this, "ApiServiceImpl RongIMClient.logout")
                    RongIMClient.getInstance().logout()
                    logd(this, "ApiServiceImpl JPushInterface.deleteAlias 1")
                    JPushInterface.deleteAlias(App.get(), 1)
                    App.get().currentUser = null
                    // Finishing the activity returns the user to the previous screen now that
                    // currentUser is null.
                    finish()
                }
            }.ui(ReqUi().loadingDialog(this@SettingsActivity, "正在退出登录")))
    }
}
