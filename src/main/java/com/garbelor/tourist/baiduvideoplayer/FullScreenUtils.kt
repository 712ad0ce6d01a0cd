/*
 * Both functions change only the three bits in HIDDEN on the decor view and keep every other
 * system UI flag. showHideBar shows the bars and hideHideBar hides them.
 */
package com.garbelor.tourist.baiduvideoplayer

import android.app.Activity
import android.view.View

/**
 * Shows or hides the system bars while a video plays: hidden, a swipe from the edge brings them
 * back for a moment.
 */
object FullScreenUtils {

    private const val HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    fun showHideBar(activity: Activity) {
        val decor = activity.window.decorView
        // Clearing the bits brings the status and navigation bars back.
        decor.systemUiVisibility = decor.systemUiVisibility and HIDDEN.inv()
    }

    fun hideHideBar(activity: Activity) {
        val decor = activity.window.decorView
        // Setting the bits hides both bars. IMMERSIVE_STICKY lets a swipe reveal them briefly.
        decor.systemUiVisibility = decor.systemUiVisibility or HIDDEN
    }
}
