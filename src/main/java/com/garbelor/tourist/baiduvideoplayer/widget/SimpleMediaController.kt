/*
 * A horizontal control bar built in code and tied to one BDCloudVideoView by
 * setMediaPlayerControl. changeState refreshes the play icon and starts a progress loop that
 * repeats every 500 ms only while the player is playing. The owner must call changeState again
 * when playback starts or stops. While the user drags the seek bar, refreshes skip the bar and
 * texts, and the seek happens when the drag ends.
 */
package com.garbelor.tourist.baiduvideoplayer.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * The control bar of a BDCloudVideoView: play/pause, position, a seek bar (its secondary progress
 * is the buffered part), duration and a full-screen key whose click goes to the listener set with
 * setOnFullScreenClickListener.
 */
class SimpleMediaController @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    private var player: BDCloudVideoView? = null
    private val btnPlay = ImageView(context)
    private val vPosition = timeText()
    private val vDuration = timeText()
    private val seekBar = SeekBar(context)
    private val btnFullScreen = TextView(context)
    private var dragging = false

    private val progressUpdater = object : Runnable {
        override fun run() {
            refreshProgress()
            // The loop stops itself once playback stops, so changeState must restart it.
            if (player?.isPlaying == true) postDelayed(this, 500)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The Long literal is needed because the value exceeds Int range; toInt keeps the bits,
        // giving half-transparent black.
        setBackgroundColor(0x80000000.toInt())
        val pad = dp(6)
        setPadding(pad, pad, pad, pad)

        btnPlay.setImageResource(android.R.drawable.ic_media_play)
        btnPlay.setOnClickListener {
            // A start() before preparation leaves isPlaying false, so the icon stays on play until
            // a later changeState.
            player?.let { if (it.isPlaying) it.pause() else it.start() }
            changeState()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user moves update the text; refreshProgress sets it for playback.
                if (fromUser) vPosition.text = format(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                dragging = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                dragging = false
                // Progress is in milliseconds because max is the duration in milliseconds.
                player?.seekTo(bar.progress)
            }
        })
        btnFullScreen.setTextColor(Color.WHITE)
        btnFullScreen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        btnFullScreen.setPadding(pad, 0, pad, 0)
        fullScreenMode(false)

        addView(btnPlay, LayoutParams(dp(32), dp(32)))
        addView(vPosition)
        // Weight 1 with zero width gives the seek bar all space the other views leave.
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(vDuration)
        addView(btnFullScreen)
    }

    fun setMediaPlayerControl(player: BDCloudVideoView?) {
        this.player = player
        changeState()
    }

    fun setOnFullScreenClickListener(l: View.OnClickListener?) {
        btnFullScreen.setOnClickListener(l)
    }

    /** The full-screen key offers to leave full screen while in it. */
    fun fullScreenMode(isFullScreen: Boolean) {
        btnFullScreen.text = if (isFullScreen) "退出全屏" else "全屏"
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.INVISIBLE
    }

    /** The buffered length in ms. */
    fun onTotalCacheUpdate(cached: Long) {
        // Uses the same millisecond scale as max.
        seekBar.secondaryProgress = cached.toInt()
    }

    /** Follows the player's state: play or pause icon, and the progress (updated while playing). */
    fun changeState() {
        val playing = player?.isPlaying == true
        btnPlay.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // Any pending run is removed first, so only one update chain is ever posted.
        removeCallbacks(progressUpdater)
        progressUpdater.run()
    }

    private fun refreshProgress() {
        val p = player ?: return
        if (dragging) return
        val duration = p.duration
        // Duration is 0 until prepared, so the bar is empty then.
        seekBar.max = duration
        seekBar.progress = p.currentPosition
        vPosition.text = format(p.currentPosition)
        vDuration.text = format(duration)
    }

    override fun onDetachedFromWindow() {
        // Detaching ends the loop, so no update is left posted.
        removeCallbacks(progressUpdater)
        super.onDetachedFromWindow()
    }

    private fun timeText() = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        text = format(0)
    }

    private fun format(ms: Int): String {
        val s = ms / 1000
        // 3,725,000 ms is 3725 s, shown as "1:02:05"; 65,000 ms shows "01:05".
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
        else String.format("%02d:%02d", s / 60, s % 60)
    }

    /**
     * Truncates, so 6 dp at density 2.75 is 16 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
