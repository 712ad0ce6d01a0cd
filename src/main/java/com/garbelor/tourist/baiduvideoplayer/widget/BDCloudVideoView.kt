/*
 * Keeps one MediaPlayer per opened path and a TextureView whose Surface is given to the player
 * whenever both exist, whichever comes first. setState is the only place the state changes; it
 * also turns keepScreenOn on only while playing and notifies the state listener. playWhenReady
 * records the last start or pause request, so a start before preparation, or one saved across
 * enterBackground, takes effect later. onMeasure sizes the texture by the scaling mode. Detaching
 * the view releases the player.
 */
package com.garbelor.tourist.baiduvideoplayer.widget

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import com.baidu.cloud.media.player.IMediaPlayer

/**
 * A video view that plays a local path or an http(s) URL with Android's MediaPlayer on a
 * TextureView, reporting through the Baidu player's IMediaPlayer listeners and its PlayerState.
 * start() before the video is prepared starts it once prepared.
 */
class BDCloudVideoView(context: Context) : FrameLayout(context) {

    enum class PlayerState {
        STATE_ERROR,
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PREPARED,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_PLAYBACK_COMPLETED
    }

    interface OnPlayerStateListener {
        fun onPlayerStateChanged(nowState: PlayerState?)
    }

    companion object {
        private const val TAG = "BDCloudVideoView"
        /** The access key of the cloud player; kept, the local player needs none. */
        var ak: String? = null
            private set

        fun setAK(ak: String?) {
            this.ak = ak
        }
    }

    /** What the listeners get as the player. */
    private val mediaPlayerHandle = object : IMediaPlayer {}

    private val textureView = TextureView(context)
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Starts as 1, so the video fills the view until another mode is set.
     */
    private var scalingMode = 1
    private var logEnabled = false
    /**
     * True after start() and false after pause(), completion or an error, whether or not a player
     * exists.
     */
    private var playWhenReady = false

    var playerState = PlayerState.STATE_IDLE
        private set

    private var onPreparedListener: IMediaPlayer.OnPreparedListener? = null
    private var onCompletionListener: IMediaPlayer.OnCompletionListener? = null
    private var onErrorListener: IMediaPlayer.OnErrorListener? = null
    private var onInfoListener: IMediaPlayer.OnInfoListener? = null
    private var onBufferingUpdateListener: IMediaPlayer.OnBufferingUpdateListener? = null
    private var onPlayerStateListener: OnPlayerStateListener? = null

    init {
        // The texture fills the view until a known video size lets onMeasure resize it; CENTER
        // keeps a resized texture centered.
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                // A player opened before the texture was ready gets the surface now; otherwise
                // setVideoPath attaches it.
                surface = Surface(st)
                player?.setSurface(surface)
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // The player is detached before the surface is released. Returning true lets the
                // TextureView release the SurfaceTexture itself.
                player?.setSurface(null)
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    fun setOnPreparedListener(l: IMediaPlayer.OnPreparedListener?) { onPreparedListener = l }
    fun setOnCompletionListener(l: IMediaPlayer.OnCompletionListener?) { onCompletionListener = l }
    fun setOnErrorListener(l: IMediaPlayer.OnErrorListener?) { onErrorListener = l }
    fun setOnInfoListener(l: IMediaPlayer.OnInfoListener?) { onInfoListener = l }
    fun setOnBufferingUpdateListener(l: IMediaPlayer.OnBufferingUpdateListener?) { onBufferingUpdateListener = l }
    fun setOnPlayerStateListener(l: OnPlayerStateListener?) { onPlayerStateListener = l }

    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    /** 0 original size, 1 stretched to fill, 2 fit inside keeping the ratio, 3 fill keeping the ratio (cropped). */
    fun setVideoScalingMode(mode: Int) {
        scalingMode = mode
        requestLayout()
    }

    /** Opens the video (file path or URL) and prepares it; the previous one is released. */
    fun setVideoPath(path: String?) {
        // Any previous player is dropped first, leaving the state IDLE.
        release()
        // A null or empty path leaves the view idle without an error callback.
        if (path.isNullOrEmpty()) return
        log("open $path")
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            setState(PlayerState.STATE_PREPARED)
            onPreparedListener?.onPrepared(mediaPlayerHandle)
            // A start() requested while preparing runs now.
            if (playWhenReady) start()
        }
        mp.setOnVideoSizeChangedListener { _, width, height ->
            videoWidth = width
            videoHeight = height
            requestLayout()
        }
        mp.setOnCompletionListener {
            // Clearing playWhenReady keeps enterForeground from replaying a finished video.
            playWhenReady = false
            setState(PlayerState.STATE_PLAYBACK_COMPLETED)
            onCompletionListener?.onCompletion(mediaPlayerHandle)
        }
        mp.setOnErrorListener { _, what, extra ->
            log("error $what $extra")
            playWhenReady = false
            setState(PlayerState.STATE_ERROR)
            onErrorListener?.onError(mediaPlayerHandle, what, extra)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // Without an info listener, the event is reported as not handled.
        mp.setOnInfoListener { _, what, extra -> onInfoListener?.onInfo(mediaPlayerHandle, what, extra) ?: false }
        mp.setOnBufferingUpdateListener { _, percent -> onBufferingUpdateListener?.onBufferingUpdate(mediaPlayerHandle, percent) }
        try {
            mp.setDataSource(context, Uri.parse(path))
            // Without a surface yet, onSurfaceTextureAvailable attaches it later.
            surface?.let { mp.setSurface(it) }
            // PREPARING is set before prepareAsync, so a start() in between only records
            // playWhenReady.
            setState(PlayerState.STATE_PREPARING)
            mp.prepareAsync()
        } catch (e: Exception) {
            log("open failed: $e")
            // The player stays set but in ERROR, so playback calls are ignored until the next
            // setVideoPath.
            setState(PlayerState.STATE_ERROR)
            onErrorListener?.onError(mediaPlayerHandle, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    fun start() {
        playWhenReady = true
        val mp = player ?: return
        // Playback states are PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED; in any other state
        // only the request is kept.
        if (isInPlaybackState()) {
            mp.start()
            setState(PlayerState.STATE_PLAYING)
        }
    }

    fun pause() {
        playWhenReady = false
        val mp = player ?: return
        // The isPlaying check keeps a pause while already paused from reporting PAUSED again.
        if (isInPlaybackState() && mp.isPlaying) {
            mp.pause()
            setState(PlayerState.STATE_PAUSED)
        }
    }

    fun seekTo(msec: Int) {
        // Seeks before preparation are dropped.
        if (isInPlaybackState()) player?.seekTo(msec)
    }

    val isPlaying: Boolean
        get() = isInPlaybackState() && player?.isPlaying == true

    /** Length in ms, 0 until prepared. */
    val duration: Int
        get() = if (isInPlaybackState()) player?.duration ?: 0 else 0

    val currentPosition: Int
        get() = if (isInPlaybackState()) player?.currentPosition ?: 0 else 0

    /** The Activity stops: playback pauses. */
    fun enterBackground() {
        // pause() clears playWhenReady, so the earlier value is saved and restored: a video
        // playing at stop resumes in enterForeground.
        val resume = playWhenReady
        pause()
        playWhenReady = resume
    }

    /** The Activity is back: playback goes on if it was playing before enterBackground. */
    fun enterForeground() {
        if (playWhenReady) start()
    }

    /** Stops playback; the video must be opened again (setVideoPath) to play. */
    fun stopPlayback() {
        playWhenReady = false
        player?.let {
            // After stop the state is IDLE, so start() does nothing until setVideoPath opens the
            // video again.
            if (isInPlaybackState()) it.stop()
        }
        if (player != null) setState(PlayerState.STATE_IDLE)
    }

    /** Releases the player; the view plays again after setVideoPath. */
    fun release() {
        player?.let {
            // The player is reset and then released; the surface itself is left to the texture
            // listener.
            it.reset()
            it.release()
        }
        player = null
        videoWidth = 0
        videoHeight = 0
        // Avoids a second IDLE notification when already idle.
        if (playerState != PlayerState.STATE_IDLE) setState(PlayerState.STATE_IDLE)
    }

    private fun isInPlaybackState() = player != null && playerState != PlayerState.STATE_ERROR &&
            playerState != PlayerState.STATE_IDLE && playerState != PlayerState.STATE_PREPARING

    private fun setState(state: PlayerState) {
        playerState = state
        // Any state other than PLAYING lets the screen turn off.
        keepScreenOn = state == PlayerState.STATE_PLAYING
        onPlayerStateListener?.onPlayerStateChanged(state)
    }

    private fun log(msg: String) {
        if (logEnabled) Log.d(TAG, msg)
    }

    override fun onDetachedFromWindow() {
        // A view attached again has no player and needs setVideoPath.
        release()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = measuredWidth
        val h = measuredHeight
        // Until the video size is known, or if the view measures zero, the texture keeps the full
        // view size.
        if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) return
        // For a 1080x1920 view and a 1920x1080 video, the ratio is 1.778 and w/ratio is 607.5.
        // Mode 2 gives 1080x607. In mode 3, 607.5 is below 1920, so the texture becomes 3413x1920
        // and is cropped. Mode 1, or any other value, keeps 1080x1920.
        val ratio = videoWidth.toFloat() / videoHeight
        var sw = w
        var sh = h
        when (scalingMode) {
            // Mode 0 uses the raw video pixels, whatever the view's size.
            0 -> { sw = videoWidth; sh = videoHeight }
            2 -> if (w / ratio <= h) sh = (w / ratio).toInt() else sw = (h * ratio).toInt()
            3 -> if (w / ratio >= h) sh = (w / ratio).toInt() else sw = (h * ratio).toInt()
        }
        // Only the texture is remeasured; the view's own size stays as measured by super.
        textureView.measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY))
    }
}
