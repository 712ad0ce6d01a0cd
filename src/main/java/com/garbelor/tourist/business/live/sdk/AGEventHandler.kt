package com.garbelor.tourist.business.live.sdk

/**
 * Live-room events of the Agora RTC engine, handed on by [WorkerThread]'s event handler.
 */
interface AGEventHandler {

    fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int)

    fun onUserOffline(uid: Int, reason: Int)

    /** [EVENT_TYPE_ON_AUDIO_VOLUME_INDICATION]: data = (Array<AudioVolumeInfo>, totalVolume: Int). */
    fun onExtraCallback(type: Int, vararg data: Any)

    companion object {
        const val EVENT_TYPE_ON_AUDIO_VOLUME_INDICATION = 8
    }
}
