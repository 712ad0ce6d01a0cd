/*
 * The Application subclass that holds app-wide state and services for the process. onCreate stores
 * the instance that the companion get() returns and then runs setup. setup reads a debug flag from
 * manifest metadata, chains a crash handler, sets up RongIM (main process only) and then
 * JAnalytics, JPush and Bugly. The logged-in user is cached in memory and mirrored as JSON under
 * "account"/"last_user". The Tencent, Agora signal and Agora worker-thread objects are each
 * created on first request and reused afterwards.
 */
package com.garbelor.tourist

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.support.multidex.MultiDex
import android.util.Log

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jpush.android.api.JPushInterface

import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.live.sdk.WorkerThread
import com.garbelor.tourist.business.message.chat.MsgRaffleMessage
import com.garbelor.tourist.business.message.chat.MsgSysMessage
import com.garbelor.tourist.business.message.chat.MsgTextImageMessage
import com.garbelor.tourist.business.message.chat.ReadReceiptNtfListener
import com.garbelor.tourist.business.message.chat.ReceiveMessageListener
import com.garbelor.tourist.utils.ActivityCollector
import com.google.gson.Gson
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.tauth.Tencent

import io.agora.AgoraAPIOnlySignal
import io.rong.common.SystemUtils
import io.rong.imlib.RongIMClient

class App : Application() {

    companion object {
        private var instance: App? = null
        @Synchronized fun get(): App {
            val app = instance
            return app ?: throw NullPointerException()
        }

        /** Posts work to the main thread. */
        val mDispatcher = Handler(Looper.getMainLooper())
    }

    fun gson(): Gson = gson

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded when setup touches the SDKs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before setup because code that setup registers, such as the RongIM kick-offline
        // handler, calls get().
        instance = this
        setup()
    }

    private var loggedInUser: TouristInfo? = null

    /** Reading runs getCurrentUser and assigning runs setCurrentUser. */
    var currentUser: TouristInfo?
        @JvmName("currentUser") get() = getCurrentUser()
        @JvmName("currentUser") set(value) {
            setCurrentUser(value)
        }

    /**
     * Compares only with the in-memory field, so the branch depends on what is cached. For
     * example, with cached userId 5, a user with userId 5 posts PERSON_PROPERTIES_REFRESH and one
     * with userId 7 posts LOGIN. With nothing cached, a user whose userId is non-null takes the
     * LOGIN branch.
     */
    fun setCurrentUser(user: TouristInfo?) = when {
        // 退出登陆
        null == user -> {
            loggedInUser = null
            // An empty string is stored rather than a removed key, because getCurrentUser treats
            // empty as "no saved user".
            spWrite("account", "last_user", "")
            logd("currentUser removed")
            postEvent(Bus.LOGOUT)
        }
        // 当前用户更新
        loggedInUser?.userId == user.userId -> {
            loggedInUser = user
            spWrite("account", "last_user", toJson(user))
            postEvent(Bus.PERSON_PROPERTIES_REFRESH)
        }
        // 登陆新用户
        else -> {
            loggedInUser = user
            spWrite("account", "last_user", toJson(user))
            postEvent(Bus.LOGIN)
        }
    }

    fun getCurrentUser(): TouristInfo? {
        // Restores the user from stored JSON after a process restart. After logout the stored
        // value is empty, so the user stays null.
        if (null == loggedInUser)  {
            val lastUserJsonStr = spReadString("account", "last_user")
            if (lastUserJsonStr.isNotEmpty()) loggedInUser = fromJson(lastUserJsonStr, TouristInfo::class.java)
        }

        // RongIM
        val lastRyToken = spReadString("account", "last_login_ry_token")
        val currentStatus = RongIMClient.getInstance().currentConnectionStatus
        // Any call to getCurrentUser may start a connect, but only when a user is logged in, RongIM is
        // disconnected and a token is stored, so repeated calls while connected do nothing.
        if (null != loggedInUser && RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED == currentStatus && lastRyToken.isNotEmpty()) {
            logd("RongIMClient.connect user ${loggedInUser?.nickName}")
            // Only onSuccess posts an event. Errors and a rejected token are just logged, so a
            // later getCurrentUser call that still sees DISCONNECTED tries again.
            RongIMClient.connect(lastRyToken, object : RongIMClient.ConnectCallback() {
                override fun onSuccess(uid: String) {
                    logd("RongIMClient.connect onSuccess $uid")
                    postEvent(Bus.RONG_COULD_CONNECTED)
                }

                override fun onError(errorCode: RongIMClient.ErrorCode) {
                    loge("RongIMClient.connect onError $errorCode")
                }

                override fun onTokenIncorrect() {
                    loge("RongIMClient.connect onTokenIncorrect")
                }
            })
        }

        return loggedInUser
    }

    @Volatile
    private var tencent: Tencent? = null

    /**
     * The app id is read as an int from manifest metadata and passed on as its decimal string. On
     * any exception it toasts and returns null. The field stays null, so the next call tries
     * again.
     */
    fun tencent(): Tencent? {
        try {
            if (null == tencent) {
                val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val tencentAppId = appInfo.metaData.getInt("TENCENT_APP_ID").toString()
                logd("setupTencent tencentAppId $tencentAppId")
                tencent = Tencent.createInstance(tencentAppId, applicationContext)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Candy.toast("tencent setup fail")
        }
        return tencent
    }

    var debug = false

    private fun setup() {

        // debug comes from BUGLY_ENABLE_DEBUG metadata, or false if the package lookup fails. It
        // is read first because the JAnalytics, JPush and Bugly set-up below all use it.
        debug = try {
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val ret = appInfo.metaData.getBoolean("BUGLY_ENABLE_DEBUG")
            logd("loadApplicationBasicConfig debug [$ret]")
            ret
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }

        // The previous handler is saved so the new one can hand over to it after finishing all
        // activities. The platform's normal crash handling still runs after that.
        sysDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(t: Thread?, e: Throwable?) {
                e?.printStackTrace()
                ActivityCollector.finishAll()
                sysDefaultExceptionHandler?.uncaughtException(t, e)
            }
        })

        // 该App的主进程名是包名, 而子进程则要多一个冒号
        val curProcessName = SystemUtils.getCurrentProcessName(applicationContext)
        val packageName = packageName

        // 融云 IM SDK
        if (null != curProcessName && null != packageName && packageName == curProcessName) {
            // 初始化融云SDK
            RongIMClient.init(this)
            // Listeners and custom message types are registered right after init and only in this
            // process, so RongIM callbacks never run in the app's secondary processes.
            RongIMClient.setOnReceiveMessageListener(ReceiveMessageListener())
            RongIMClient.setReadReceiptListener(ReadReceiptNtfListener())
            // 注册自定义消息类型
            RongIMClient.registerMessageType(MsgTextImageMessage::class.java)
            RongIMClient.registerMessageType(MsgSysMessage::class.java)
            RongIMClient.registerMessageType(MsgRaffleMessage::class.java)

            RongIMClient.setConnectionStatusListener { status ->
                loge("RongIMClient ConnectionStatus onChanged [$status]")
                // Every other connection status is only logged; only a kick by another client
                // triggers the logout sequence.
                if (RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT == status) {
                    // 服务端登出, 成功后退出RongIM和JPush
                    requester(this@App).logout()
                            .requestSchedulers()
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                // Runs only when the server logout succeeds; only then are RongIM
                                // logged out and the JPush alias deleted, with sequence number 1.
                                // The local logout just below does not wait for this request.
                                override fun onSuccess(t: EmptyEntity) {
                                    logd("ApiServiceImpl RongIMClient.logout")
                                    // 退出RongIM
                                    RongIMClient.getInstance().logout()
                                    logd("ApiServiceImpl JPushInterface.deleteAlias 1")
                                    JPushInterface.deleteAlias(get(), 1)
                                }
                            })

                    // 自己这里退出登陆
                    get().setCurrentUser(null)
                    // The kick time in milliseconds is stored, and then FINISH_EXCEPT is posted
                    // with MainActivity's simple name before the kick event.
                    spWrite("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT", System.currentTimeMillis())
                    postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName)
                    postEvent(Bus.RONG_KICKED_OFFLINE_BY_OTHER_CLIENT)
                }
            }
        }

        // 极光数据统计
        JAnalyticsInterface.init(applicationContext)
        // JAnalytics and JPush debug modes follow the same manifest flag as Bugly.
        JAnalyticsInterface.setDebugMode(debug)

        // 极光推送
        JPushInterface.init(applicationContext)
        JPushInterface.setDebugMode(debug)

        // Bugly bugs 统计
        try {
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val buglyAppKey = appInfo.metaData.getString("BUGLY_APPID")
            logd("loadApplicationBasicConfig buglyAppKey[$buglyAppKey]")
            // The development-device flag is set even when useBugly is false. Only initCrashReport
            // is gated.
            CrashReport.setIsDevelopmentDevice(applicationContext, debug)
            // useBugly is a constant true here, so initCrashReport runs whenever the metadata
            // lookup succeeds.
            if (useBugly) CrashReport.initCrashReport(applicationContext, buglyAppKey, debug)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private var sysDefaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    private var useLeakCanary = false
    private val useBugly = true

    // [直播] 声网
    fun agoraApiAppId(): String {
        // Unlike the lookups in setup, this one catches nothing, so NameNotFoundException reaches
        // the caller, and agoraSignalApi turns it into a RuntimeException.
        val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        return appInfo.metaData.getString("AGORA_APP_ID")
    }

    private var agoraSignalAPI: AgoraAPIOnlySignal? = null

    /**
     * Any exception during creation is rethrown as RuntimeException with the full stack trace
     * text, so callers never get a null signal API.
     */
    fun agoraSignalApi(): AgoraAPIOnlySignal {
        if (null == agoraSignalAPI) {
            try {
                agoraSignalAPI = AgoraAPIOnlySignal.getInstance(this, agoraApiAppId())
            } catch (e: Exception) {
                e.printStackTrace()
                throw RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e))
            }
        }
        return agoraSignalAPI!!
    }

    private var agoraLiveWorkerThread: WorkerThread? = null

    /**
     * waitForReady is called before the thread is cached, so every caller gets a thread that has
     * already passed that wait.
     */
    fun agoraLiveWorkerThread(): WorkerThread {
        if (null == agoraLiveWorkerThread) {
            val t = WorkerThread(this)
            t.start()
            t.waitForReady()
            agoraLiveWorkerThread = t
        }
        return agoraLiveWorkerThread!!
    }

    /**
     * exit is called before join so the join can end. The field is cleared even if the join is
     * interrupted, so the next agoraLiveWorkerThread call starts a new thread.
     */
    fun agoraLiveWorkerThreadRelease() {
        if (null != agoraLiveWorkerThread) {
            agoraLiveWorkerThread!!.exit()
            try {
                agoraLiveWorkerThread!!.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            agoraLiveWorkerThread = null
        }
    }
}
