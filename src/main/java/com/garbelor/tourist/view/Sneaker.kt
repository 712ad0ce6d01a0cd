/*
 * One Sneaker owns one bar view, built in its constructor from Builder values. show() attaches the
 * bar to the top of the activity's decor view and slides it in. notifyStateChanged swaps the
 * spinner for an icon, restyles the bar and can schedule dismissRunnable. dismiss() slides the bar
 * out and detaches it. isShowing keeps repeated show or dismiss calls from acting twice.
 */
package com.garbelor.tourist.view

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.garbelor.tourist.Candy

/**
 * A bar that slides down over the top of the activity with a message, a spinner while loading
 * and a result icon afterwards. A tap or the auto-dismiss slides it away again.
 */
class Sneaker private constructor(private val activity: Activity, b: Builder) {

    private val density = activity.resources.displayMetrics.density
    private val layout = LinearLayout(activity)
    private val vLoading = ProgressBar(activity)
    private val vIcon = ImageView(activity)
    private val vMessage = TextView(activity)
    /**
     * A single instance, so removeCallbacks can cancel a pending auto-dismiss.
     */
    private val dismissRunnable = Runnable { dismiss() }

    var isShowing = false
        private set

    init {
        val pad = dp(12)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        // Candy.statusBarHeight is added to the top padding, so the content starts below that
        // height.
        layout.setPadding(pad, Candy.statusBarHeight + pad, pad, pad)
        layout.addView(vLoading, LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(8) })
        layout.addView(vIcon, LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(8) })
        vMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Zero width with weight 1 gives the message all the width left after the two 20 dp views.
        layout.addView(vMessage, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        layout.setOnClickListener { dismiss() }
        vLoading.visibility = if (b.loading) View.VISIBLE else View.GONE
        // The icon stays hidden until notifyStateChanged supplies one.
        vIcon.visibility = View.GONE
        apply(b.message, b.backgroundColor, b.textColor)
    }

    private fun dp(v: Int) = Math.round(v * density)

    private fun apply(message: String?, backgroundColor: Int, textColor: Int) {
        vMessage.text = message
        vMessage.setTextColor(textColor)
        layout.setBackgroundColor(backgroundColor)
    }

    fun show() {
        // Nothing is added to the window of a finishing activity.
        if (isShowing || activity.isFinishing) return
        val decor = activity.window.decorView as ViewGroup
        decor.addView(layout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        isShowing = true
        // Starts 120 dp above its place and slides down over DURATION ms.
        layout.translationY = -dp(120).toFloat()
        layout.animate().translationY(0f).setDuration(DURATION).start()
    }

    fun dismiss() {
        if (!isShowing) return
        // Cleared at once, so further dismiss calls return while the slide-out runs.
        isShowing = false
        layout.removeCallbacks(dismissRunnable)
        // Slides up by its own measured height, then leaves its parent; the as? cast skips removal
        // when it has no parent.
        layout.animate().translationY(-layout.height.toFloat()).setDuration(DURATION)
            .withEndAction { (layout.parent as? ViewGroup)?.removeView(layout) }
            .start()
    }

    /**
     * Ends the loading state: the spinner goes, the icon (if any) shows, and the bar takes the new
     * message and colours. With autoDismiss it slides away after a moment.
     */
    fun notifyStateChanged(resultResId: Int?, message: String, backgroundColor: Int, textColor: Int, autoDismiss: Boolean) {
        vLoading.visibility = View.GONE
        if (resultResId != null) {
            vIcon.setImageResource(resultResId)
            vIcon.visibility = View.VISIBLE
        } else {
            vIcon.visibility = View.GONE
        }
        apply(message, backgroundColor, textColor)
        // Any earlier timer is dropped, so the delay counts from the latest call; without
        // autoDismiss the bar stays until it is tapped or dismissed.
        layout.removeCallbacks(dismissRunnable)
        if (autoDismiss) layout.postDelayed(dismissRunnable, AUTO_DISMISS_DELAY)
    }

    class Builder internal constructor(private val activity: Activity) {
        internal var message: String? = null
        internal var backgroundColor = Color.WHITE
        /**
         * Opaque dark grey, 0xFF1F1F1F in ARGB.
         */
        internal var textColor = 0xFF1F1F1F.toInt()
        internal var loading = false

        fun setMessage(message: String): Builder = apply { this.message = message }
        fun setBackgroundColor(color: Int): Builder = apply { backgroundColor = color }
        fun setContentTextColor(color: Int): Builder = apply { textColor = color }
        fun setLoading(loading: Boolean): Builder = apply { this.loading = loading }
        fun create() = Sneaker(activity, this)
    }

    companion object {
        private const val DURATION = 300L
        private const val AUTO_DISMISS_DELAY = 2000L

        /**
         * Lets Java callers write Sneaker.with(activity) without the Companion qualifier.
         */
        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }
}
