/*
 * Base activity that sets up the window, swipe-back container, status bar, event-bus handling and
 * back-press chain for screens that extend it. onCreate applies window flags and orientation
 * before calling super, then registers with EventBus and ActivityCollector; onDestroy undoes both
 * registrations. setContentView wraps the inflated layout in a swipe-back container and then
 * styles the status bar. Bus events can finish this activity, register back-press observers or
 * refresh the status bar. statusBarHelper is created in onCreate, so setContentView must run after
 * super.onCreate.
 */
package com.garbelor.tourist

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.github.ielse.imagewatcher.ImageWatcherHelper
import com.liuguangqiang.swipeback.SwipeBackLayout
import com.garbelor.tourist.utils.ActivityCollector
import com.garbelor.tourist.utils.StatusBarHelper
import com.garbelor.tourist.view.SwipeBackLayout1
import com.garbelor.tourist.view.TitleLayout
import com.garbelor.tourist.view.imagewatcher.SimpleLoader
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("Registered")
open class BaseActivity : RxAppCompatActivity() {

    // 自动竖屏
    var autoPortraitMode = true

    // 透明状态栏
    var isTranslucentStatus = true

    // 状态栏文字颜色, 默认为深色主题
    var isStatusBarDarkTheme = true

    // 状态的颜色会根据主题而变，无特殊情况，不会进一步改动
    // statusBackgroundColor 允许被子Activity覆盖，特定情况才会用到
    protected var statusBackgroundColor = Color.WHITE

    // Default is swipe-back function
    protected var isSwipeBack = true

    private lateinit var swipeBackCover: ImageView
    private lateinit var swipeBackShadow: ImageView
    private lateinit var swipeBackLayout: SwipeBackLayout

    var layTitle: TitleLayout? = null
        protected set

    protected var vFit: View? = null

    private val backPressedObservers = ArrayList<BackPressedObserver>()

    private lateinit var iwHelper: ImageWatcherHelper

    /**
     * One-shot switch: when true, the next startActivity or finish skips the default slide
     * transition and resets this flag to false.
     */
    var customActivityOpenAnimation = false

    lateinit var statusBarHelper: StatusBarHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // The translucent flag and portrait orientation are set before super.onCreate, so
        // subclasses must set isTranslucentStatus and autoPortraitMode before calling
        // super.onCreate.
        if (isTranslucentStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (autoPortraitMode) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        // eventbus
        EventBus.getDefault().register(this)

        // backstack
        ActivityCollector.add(this)

        // 图片预览
        iwHelper = ImageWatcherHelper.with(this, SimpleLoader())

        // setStatusBarDarkMode uses this helper, so it has to exist before any setContentView
        // call.
        statusBarHelper = StatusBarHelper(window)

        level3ProtectionCheck()
    }

    private fun level3ProtectionCheck() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent (event: BusEvent) {
        // Targets are matched by simple class name, so every live instance of a matching class
        // reacts. For example, FINISH with obj "MainActivity" finishes only MainActivity
        // instances, while FINISH_EXCEPT with the same obj finishes every other activity.
        when (event.act) {
            Bus.FINISH -> if (event.obj == javaClass.simpleName) finish()
            Bus.FINISH_EXCEPT -> if (event.obj != javaClass.simpleName) finish()
            Bus.FINISH_ALL -> finish()
            Bus.BACK_PRESSED_SUBSCRIBE ->
                if (event.obj == javaClass.simpleName) {
                    // The cast throws ClassCastException if obj2 is not a BackPressedObserver.
                    backPressedObservers.add(event.obj2 as BackPressedObserver)
                }
            Bus.REFRESH_STATUS_BAR_THEME ->
                if (event.obj == javaClass.simpleName) {
                    setStatusBarDarkThemeInternal(isStatusBarDarkTheme)
                }
            else ->
                handleBusEventImpl(event)
        }
    }

    override fun setContentView(layoutResID: Int) {
        val contentView = LayoutInflater.from(this).inflate(layoutResID, null)
        // The container must be set first, because getContainer is what initializes
        // swipeBackLayout before addView uses it.
        super.setContentView(getContainer())
        swipeBackLayout.addView(contentView)

        // layTitle and vFit stay null when the layout lacks these ids, and the status-bar code
        // then skips them.
        layTitle = contentView.findViewById(R.id.layTitle)
        vFit = contentView.findViewById(R.id.vFit)
        setStatusBarDarkMode(isStatusBarDarkTheme)

        // hide keyboard when user tap the blank area
        contentView.findViewById<View>(R.id.layContainer)?.setOnTouchListener { _, _ ->
            hideSoftKeyboard(contentView)
            // Returning false leaves the touch unconsumed, so normal touch and scroll handling
            // still happens.
            false
        }

        // hide keyboard when user scroll the scrollview
        contentView.findViewById<View>(R.id.layScroll)?.setOnTouchListener { _, _ ->
            hideSoftKeyboard(contentView)
            false
        }

        // View that triggered default back operation
        contentView.findViewById<View>(R.id.vBack)?.apply {
            backgroundRipple()
            setOnClickListener {
                hideSoftKeyboard(this)
                onBackPressed()
            }
        }

    }

    /**
     * Used for bus refreshes. If a title layout exists, it handles the theme. Otherwise the
     * status-bar view and window color are tinted, using the burned color when Candy reports the
     * dark theme was not applied.
     */
    private fun setStatusBarDarkThemeInternal(statusBarDarkTheme: Boolean) {
        if (layTitle != null) {
            layTitle?.setStatusBarDarkTheme(statusBarDarkTheme)
            layTitle?.fitSystemWindow(isTranslucentStatus)
        } else {
            val darkTheme = Candy.setStatusBarDarkTheme(statusBarDarkTheme, this)

            findViewById<View>(R.id.vFit)?.apply {
                if (isTranslucentStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val layoutParams = layoutParams
                    layoutParams.height = Candy.statusBarHeight
                } else {
                    val layoutParams = layoutParams
                    layoutParams.height = 0
                }
                if (darkTheme) setBackgroundColor(statusBackgroundColor) else setBackgroundColor(Candy.colorBurn(statusBackgroundColor))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A zero (fully transparent) background is used as is rather than burned.
                if (darkTheme || statusBackgroundColor == 0) window.statusBarColor = statusBackgroundColor else window.statusBarColor = Candy.colorBurn(statusBackgroundColor)
            }
        }
    }

    /**
     * 处理基类未处理的总线事件
     * @param event
     */
    protected open fun handleBusEventImpl(event: BusEvent) {}

    /**
     * Builds a RelativeLayout with the dim cover at the bottom, the right-aligned shadow above it,
     * and swipeBackLayout added last so it draws on top. A swipe is completed past 23% of the
     * screen width: on a 1080 px screen that is 248.4 px.
     */
    private fun getContainer() : View {
        val layContainer = RelativeLayout(this)
        swipeBackLayout = SwipeBackLayout1(this)
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT)
        swipeBackLayout.setFinishAnchor(Candy.screenWidth * 0.23f)
        swipeBackLayout.setOnSwipeBackListener(object : SwipeBackLayout.SwipeBackListener {
            override fun onViewPositionChanged(fractionAnchor: Float, fractionScreen: Float) {
                // At fractionScreen 0.5, the cover alpha is 0.5 and the shadow is shifted left by
                // half the screen width.
                swipeBackCover.alpha = 1 - fractionScreen
                swipeBackShadow.translationX = -Candy.screenWidth * (1 - fractionScreen)
            }
        })

        swipeBackCover = ImageView(this)
        // Color.TRANSPARENT is 0, so the result is black with alpha 0x55.
        swipeBackCover.setBackgroundColor(Color.TRANSPARENT.plus(0x55000000))
        val paramsC = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layContainer.addView(swipeBackCover, paramsC)

        swipeBackShadow = ImageView(this)
        swipeBackShadow.setImageResource(R.drawable.shadow_shape_left)
        val paramsS = RelativeLayout.LayoutParams(convertDpToPx(this, 24f), ViewGroup.LayoutParams.MATCH_PARENT)
        paramsS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layContainer.addView(swipeBackShadow, paramsS)

        layContainer.addView(swipeBackLayout)

        // isSwipeBack is read here, so subclasses must set it before setContentView.
        swipeBackLayout.setEnablePullToBack(isSwipeBack)
        return layContainer
    }

    /**
     * Unlike the internal variant, this applies statusBackgroundColor unchanged to both the fit
     * view and the window.
     */
    private fun setStatusBarDarkMode (statusBarDarkTheme: Boolean) {
        statusBarHelper.resetStatusBarDarkTheme(statusBarDarkTheme)

        layTitle?.fitSystemWindow(isTranslucentStatus)

        vFit?.apply {
            // Skipped in the layout editor preview.
            if (!isInEditMode) {
                if (isTranslucentStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val layoutParams = layoutParams
                    layoutParams.height = Candy.statusBarHeight
                } else {
                    val layoutParams = layoutParams
                    layoutParams.height = 0
                }
                setBackgroundColor(statusBackgroundColor)
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = statusBackgroundColor
        }
    }

    override fun onResume() {
        super.onResume()
        // isActive is true only between onResume and onPause.
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no bus event reaches a destroyed activity.
        EventBus.getDefault().unregister(this)
        ActivityCollector.remove(this)
        super.onDestroy()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        if (!customActivityOpenAnimation) overridePendingTransition(R.anim.activity_next_right_in, R.anim.activity_curr_left_out) else customActivityOpenAnimation = false
    }

    override fun finish() {
        super.finish()
        // Hides the keyboard after the finish call, then plays the reverse slide transition unless
        // the one-shot custom flag is set.
        hideSoftKeyboard(this)
        if (!customActivityOpenAnimation) overridePendingTransition(R.anim.activity_prev_left_in, R.anim.activity_curr_right_out) else customActivityOpenAnimation = false
    }

    override fun onBackPressed() {
        // filter calls handleBackPressed on every observer, even after one returns true. If any
        // returns true, both the image viewer and the system back handling are skipped. Otherwise
        // the image viewer gets the first chance to close.
        val filter = backPressedObservers.filter { it.handleBackPressed() }    //true=consumed
        if (filter.isEmpty()) {
            if (!iwHelper.handleBackPressed()) super.onBackPressed()
        } else {
            filter[0]
        }
    }

    open var isActive: Boolean = false

    open fun iwHelper () : ImageWatcherHelper {
        return iwHelper
    }

    /**
     * Registered through the BACK_PRESSED_SUBSCRIBE bus event with this activity's simple class
     * name as obj.
     */
    interface BackPressedObserver {
        fun handleBackPressed() : Boolean   // return consumed or not (true == consumed)
    }

}
