/*
 * Shows a guide overlay once, on top of an activity's decor view, chosen by a string key. show()
 * reads a boolean stored under "app_guide" and, if it is unset, inflates the overlay for that key.
 * Only "login_register" has a layout, so any other key adds nothing. The flag is set to true only
 * after the ensure button is tapped and the fade-out ends, so a guide left any other way appears
 * again on the next call.
 */
package com.garbelor.tourist.view

import android.annotation.SuppressLint
import android.app.Activity
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.logd
import com.garbelor.tourist.spReadBoolean
import com.garbelor.tourist.spWrite

object AppGuideHelper {

    fun show(activity: Activity, key: String,
             statusBarHeight: Int = Candy.statusBarHeight) {
        // Load local state
        val hadDisplayed = spReadBoolean("app_guide", key, false)

        if (!hadDisplayed) {
            val activityDecorView = activity.window.decorView as ViewGroup
            logd(this, "AppGuideHelper handleInsertGuideView $key")
            handleInsertGuideView(activityDecorView, key, statusBarHeight)
        }
    }

    @SuppressLint("InflateParams")
    private fun handleInsertGuideView(parentView: ViewGroup, key: String, statusBarHeight: Int) {
        var vContainer: View? = null
        var vEnsure: View? = null
        when (key) {
            "login_register" -> {
                LayoutInflater.from(parentView.context).let { inflater ->
                    val container = inflater.inflate(R.layout.guide_login_register, null)
                    // Offsets the overlay content downward by the status bar height passed to
                    // show().
                    container.setPadding(0, statusBarHeight, 0, 0)
                    vContainer = container
                    parentView.addView(container)
                    vEnsure = container.findViewById(R.id.vEnsure)
                }
            }
        }

        vContainer?.run {
            alpha = 0f
            // Starts fully transparent, then fades in over 300 ms after a 500 ms delay.
            this.animate().alpha(1f).setStartDelay(500).setDuration(300).start()
            setOnClickListener {
                // Consume clicks so they don't reach the views underneath
            }
        }
        vEnsure?.setOnClickListener {
            // vContainer is non-null here because vEnsure is only assigned inside the branch that
            // also sets vContainer.
            vContainer!!.animate().run {
                alpha(0.0f)
                setDuration(300)
                setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        vContainer!!.visibility = View.GONE
                        parentView.removeView(vContainer)
                        // Marks the guide as seen only once the fade-out has finished and the
                        // overlay has been removed.
                        spWrite(this, "app_guide", key, true)
                    }
                })
                start()
            }
        }
    }

}
