package com.garbelor.tourist.business.live.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch

/**
 * Owns the Agora RTC engine and runs channel work on its own looper thread. Start it, then
 * [waitForReady] before using [rtcEngine].
 */
class WorkerThread(private val context: Context) : Thread("agora-worker") {

    /** Hands the engine's events to every added [AGEventHandler]. */
    class EngineEventHandler : IRtcEngineEventHandler() {
        private val handlers = CopyOnWriteArraySet<AGEventHandler>()

        fun addEventHandler(handler: AGEventHandler) {
            handlers.add(handler)
        }

        fun removeEventHandler(handler: AGEventHandler) {
            handlers.remove(handler)
        }

        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            handlers.forEach { it.onJoinChannelSuccess(channel, uid, elapsed) }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            handlers.forEach { it.onUserOffline(uid, reason) }
        }

        override fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>, totalVolume: Int) {
            handlers.forEach { it.onExtraCallback(AGEventHandler.EVENT_TYPE_ON_AUDIO_VOLUME_INDICATION, speakers, totalVolume) }
        }
    }

    private val engineEventHandler = EngineEventHandler()
    private val ready = CountDownLatch(1)
    private var handler: Handler? = null
    private var engine: RtcEngine? = null

    val rtcEngine: RtcEngine
        get() = engine ?: throw IllegalStateException("WorkerThread is not ready")

    fun eventHandler(): EngineEventHandler = engineEventHandler

    override fun run() {
        Looper.prepare()
        handler = Handler(Looper.myLooper())
        try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            engine = RtcEngine.create(context, appInfo.metaData?.getString("AGORA_APP_ID"), engineEventHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ready.countDown()
        }
        Looper.loop()
    }

    fun waitForReady() {
        ready.await()
    }

    fun joinChannel(token: String?, channel: String?, uid: Int) {
        handler?.post { engine?.joinChannel(token, channel, "", uid) }
    }

    fun leaveChannel(channel: String?) {
        handler?.post { engine?.leaveChannel() }
    }

    /** Leaves the channel, destroys the engine and ends the thread. */
    fun exit() {
        handler?.post {
            engine = null
            RtcEngine.destroy()
            Looper.myLooper()?.quit()
        }
    }
}
