/*
 * Collects the UI feedback for one request through chained calls that each return this: a progress
 * dialog shown after a delay, a looping image animation, a pull-to-refresh layout, views to
 * disable and views to fade in. Delayed work is posted to a main-thread Handler and kept, so it
 * can be cancelled. detach(isComplete, mute) undoes all of it in one pass, fading views in on
 * success and, on failure, toasting respResultMessage if a toast was armed. disposable and
 * respResultMessage are public so an observer can store its subscription and failure text before
 * it calls detach.
 */
package com.garbelor.tourist.api

import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.activity
import com.garbelor.tourist.animDelay
import com.garbelor.tourist.toast
import com.garbelor.tourist.view.ProgressLoadingDialog
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import `in`.srain.cube.views.ptr.PtrFrameLayout
import io.reactivex.disposables.Disposable

class ReqUi {
    /**
     * Set by SimpleObserver.onSubscribe, and disposed when the loading dialog is dismissed, so
     * closing the dialog cancels the request.
     */
    var disposable: Disposable? = null
    private var layRefresh: PtrFrameLayout? = null
    /** disable views, when detached, will be enabled **/
    private val disableList = ArrayList<View>()
    /**
     * Stays null until runProgress fires, so a request that finishes within the delay never
     * creates a dialog.
     */
    private var d: ProgressLoadingDialog? = null
    private var animLoading: ImageView? = null
    /**
     * Armed by toast() and so by pull, loading and both loadingDialog calls, but not by disable or
     * fadeIn; only a failed, unmuted detach reads it.
     */
    private var respToast = false
    /**
     * Kept so detach can remove it from delayHandler before it runs.
     */
    private var runProgress: Runnable? = null
    private var runLoading: Runnable? = null
    /**
     * Bound to the main looper so the posted runnables touch views on the UI thread whichever
     * thread schedules them.
     */
    private val delayHandler = Handler(Looper.getMainLooper())
    private val fadeInViews = ArrayList<View>()
    /**
     * Failure text; SimpleObserver writes it before calling detach(false).
     */
    var respResultMessage: String? = null

    /**
     * The 600 ms delay keeps a fast request from flashing the dialog; nothing is scheduled if a
     * dialog already exists.
     */
    fun loadingDialog(act: RxAppCompatActivity, message: String, withToast: Boolean = true): ReqUi {
        if (d == null) {
            runProgress = Runnable {
                // The activity may have started finishing by the time the delayed runnable fires.
                if (!act.isFinishing) {
                    d = ProgressLoadingDialog.Builder(act)
                            .setTitle(message)
                            .setCancelable(true)
                            .create()
                            .apply {
                                // Dismissal by the user disposes the request and detaches with
                                // mute true, so no failure toast follows.
                                setOnDismissListener {
                                    disposable?.dispose()
                                    detach(false, true)
                                }
                                show()
                            }
                }
            }
            delayHandler.postDelayed(runProgress, 600)
        }

        if (withToast) toast()
        return this
    }

    /**
     * Same as above, but the activity comes from the view and the toast is always armed.
     */
    fun loadingDialog(actHolder: View, message: String): ReqUi {
        val act = actHolder.activity()
        if (d == null) {
            runProgress = Runnable {
                if (!act.isFinishing) {
                    d = ProgressLoadingDialog.Builder(act)
                            .setTitle(message)
                            .setCancelable(true)
                            .create()
                            .apply {
                                setOnDismissListener {
                                    disposable?.dispose()
                                    detach(false, true)
                                }
                                show()
                            }
                }
            }
            delayHandler.postDelayed(runProgress, 600)
        }

        toast()
        return this
    }

    fun pull(refreshLayout: PtrFrameLayout?): ReqUi {
        // A null argument keeps any layout set before.
        if (refreshLayout != null) layRefresh = refreshLayout
        toast()
        return this
    }

    fun toast(): ReqUi {
        respToast = true
        return this
    }

    /**
     * The view is stored only when runLoading fires, so a detach before then leaves it untouched;
     * a delay of 0 still posts and runs on a later main-loop pass.
     */
    fun loading(view: ImageView?, delayed: Long = 0): ReqUi {
        if (view != null) {
            runLoading = Runnable {
                animLoading = view
                animLoading?.run {
                    visibility = View.VISIBLE
                    val bg = background
                    if (bg is AnimationDrawable) bg.start()

                    val drawable = drawable
                    if (drawable is AnimationDrawable) drawable.start()
                }
            }
            delayHandler.postDelayed(runLoading, delayed)
            toast()
        }
        return this
    }

    /**
     * These views are faded in only by a successful detach.
     */
    fun fadeInArr(fivArray: Array<View>): ReqUi {
        fadeInViews.addAll(fivArray)
        return this
    }

    fun fadeIn(fiv: View): ReqUi {
        fadeInViews.add(fiv)
        return this
    }

    /**
     * Listed once even if passed twice, and disabled at once rather than after a delay.
     */
    fun disable(view: View?): ReqUi {
        view?.run {
            if (!disableList.contains(this)) {
                disableList.add(this)
            }

            isEnabled = false
        }
        return this
    }

    fun detach(isComplete: Boolean, mute: Boolean = false) {
        // Only a failure that is not muted and has an armed toast shows a message.
        if (!mute && respToast && !isComplete) {
            if (respResultMessage.isNullOrEmpty()) respResultMessage = "请求遇到了问题，请稍后再试"
            // With no network the fixed no-network text replaces any server message, e.g. an
            // errMsg from the server is not shown.
            val message = if (Candy.hasNetwork()) respResultMessage!! else "暂无网络环境"
            // The String argument resolves to the imported toast extension, not this class's
            // no-argument toast().
            toast(message)
        }

        // Removing pending runnables keeps a dialog or animation scheduled for this request from
        // appearing after it has ended.
        runProgress?.run {
            delayHandler.removeCallbacks(this)
            runProgress = null
        }

        runLoading?.run {
            delayHandler.removeCallbacks(this)
            runLoading = null
        }

        // Exceptions from dismiss are swallowed, and d is cleared either way by finally.
        d?.run {
            if (isShowing) {
                try {
                    dismiss()
                } catch (e: Exception) {
                    /** ignore **/
                } finally {
                    d = null
                }
            }
        }

        // Clearing after re-enabling gives the next request an empty list.
        disableList.run {
            forEach { it.isEnabled = true }
            clear()
        }

        if (isComplete) {
            fadeInViews.forEach { it.animDelay(R.anim.fade_in, 0) }
        }

        animLoading?.run {
            val bg = background
            if (bg is AnimationDrawable) bg.stop()

            val drawable = drawable
            if (drawable is AnimationDrawable) drawable.stop()

            // INVISIBLE keeps the view's layout space.
            visibility = View.INVISIBLE
        }
        animLoading = null

        layRefresh?.run {
            if (isRefreshing) {
                refreshComplete()
            }
        }
        // Dropped so a later detach cannot complete this layout's refresh again.
        layRefresh = null
    }
}
