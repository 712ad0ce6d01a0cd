/*
 * Header view for the home screen. It inflates a layout holding a looping banner pager, five menu
 * entries and a live-group card, then fills them from network requests. Construction wires the
 * listeners, hides the live-group card and requests banners. A successful banner request starts
 * auto-sliding and then loads the current live group. Auto-sliding is one replaceable timer task
 * that touches, detaching from the window and main-activity bus events stop or restart. Each
 * live-group update flags layPage's MainHomeBehavior to re-layout, so layPage must be assigned,
 * with that behavior in its CoordinatorLayout params, before any live-group result arrives.
 */
package com.garbelor.tourist.business.home

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.App
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.load
import com.garbelor.tourist.loge
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.BannerInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.business.WebActivity
import com.garbelor.tourist.business.explain.ExplainProductListActivity
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.guide.GuideListActivity
import com.garbelor.tourist.business.live.LiveGroupActivity
import com.garbelor.tourist.business.live.LiveGroupJoinByNumActivity
import com.garbelor.tourist.business.live.LiveScenicSpotActivity
import com.garbelor.tourist.business.live.SearchLiveGuideActivity
import com.garbelor.tourist.business.live.SearchLiveScenicSpotActivity
import com.garbelor.tourist.view.IndicatorView

import `in`.srain.cube.views.ptr.PtrFrameLayout

import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainHomeTopLayout(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    private val bannerAdapter: BannerAdapter = BannerAdapter()

    /**
     * Holds the single running auto-slide timer. notifyBannerAutoSliding disposes it before
     * starting another, so at most one timer advances the pager.
     */
    private var bannerAutoSlidingTask: Disposable? = null
    /**
     * Assigned from outside. Its layout params are cast to CoordinatorLayout params carrying a
     * MainHomeBehavior whenever the live-group card changes, and a null value makes that cast
     * throw.
     */
    var layPage: MainHomePageLayout? = null
    /**
     * Null when there is no user, or when the server returned no group id. The card's click
     * handler reads this field at click time.
     */
    private var currLiveGroupInfo: LiveGroupInfo? = null
    var vNestedScroll: NestedScrollView
    var layContent: LinearLayout

    class BannerAdapter() : PagerAdapter() {

        /**
         * The adapter owns its own copy of the list, so later changes to the caller's list do not
         * affect the pager.
         */
        private val bannerDataList = ArrayList<BannerInfo>()

        fun set(dataList: List<BannerInfo>) {
            // Clears before appending so a refresh replaces the banners rather than stacking a
            // second copy after the first.
            bannerDataList.clear()
            bannerDataList += dataList
            notifyDataSetChanged()
        }

        // With more than one banner the pager reports a huge count so it can loop endlessly
        override fun getCount(): Int {
            // For example, 0 banners give 0 pages, 1 banner gives 1 page, and 3 banners give
            // Integer.MAX_VALUE pages.
            return when {
                bannerDataList.size <= 1 -> bannerDataList.size
                else -> Integer.MAX_VALUE
            }
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Maps the virtual position back onto the real list. With 3 banners, position 7 gives
            // 7 % 3 = 1, the second banner. An empty list yields a count of 0, so the modulo by
            // zero is never reached.
            val current = bannerDataList[position % bannerDataList.size]
            current.bannerIcon.asImageInto(imageView)
            container.addView(imageView)
            imageView.setOnClickListener {
                // Clicks only navigate when the login check passes.
                if (imageView.isLogined()) {
                    // paramType 1 opens a web page, 3 opens a guide and 7 opens a scenic-spot live
                    // page. Any other value makes the click do nothing.
                    when (current.paramType) {
                        // A missing title is passed as an empty string, and bannerParam is used as
                        // the URL.
                        1 -> imageView.startActivity(WebActivity::class.java, mapOf("title" to (current.title
                                ?: ""), "url" to current.bannerParam))
                        3 -> imageView.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to current
                                .bannerParam))
                        7 -> {
                            val live = LiveSupplierScenicSpotInfo()
                            try {
                                // For type 7, bannerParam must be an integer supplier id. A
                                // non-numeric value lands in the catch block and shows a toast
                                // instead of navigating.
                                live.supplierId = Integer.parseInt(current.bannerParam)
                                imageView.startActivity(LiveScenicSpotActivity::class.java, mapOf
                                ("liveScenicSpotInfo"
                                        to imageView.toJson(live)))
                            } catch(_: Exception) {
                                imageView.toast("参数错误！")
                            }
                        }
                    }
                }
            }
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the view created in instantiateItem, which is also the key returned for that
            // page.
            container.removeView(obj as View)
        }
    }

    init {
        LayoutInflater.from(ctx).inflate(R.layout.main_home_top_layout, this)

        vNestedScroll = findViewById<NestedScrollView>(R.id.vNestedScroll)
        layContent = findViewById<LinearLayout>(R.id.layContent)

        val bannerPager: ViewPager = findViewById<ViewPager>(R.id.vBanner)
        bannerPager.adapter = bannerAdapter
        // Stops the timer while a finger is down or moving and restarts it on release. Returning
        // false lets the pager still handle the gesture itself.
        bannerPager.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> notifyBannerAutoSliding(false)
                MotionEvent.ACTION_UP -> notifyBannerAutoSliding(true)
                MotionEvent.ACTION_MOVE -> notifyBannerAutoSliding(false)
            }
            false
        }
        bannerPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // This looks up the indicator only among the pager's own descendants. If it is not
                // found, the safe call makes the update a no-op.
                bannerPager.findViewById<IndicatorView>(R.id.vBannerIndicator)?.select(position, R.drawable
                        .home_banner_dot_normal_shape, R.drawable.home_banner_dot_selected_shape)
            }
        })

        val menu1 = findViewById<LinearLayout>(R.id.layMenu1)
        menu1.setOnClickListener {
            if (menu1.isLogined()) {
                menu1.startActivity(SearchLiveScenicSpotActivity::class.java)
            }
        }
        val menu2 = findViewById<LinearLayout>(R.id.layMenu2)
        menu2.setOnClickListener {
            if (menu2.isLogined())
                menu2.startActivity(GuideListActivity::class.java)
        }
        val menu3 = findViewById<LinearLayout>(R.id.layMenu3)
        menu3.setOnClickListener {
            if (menu3.isLogined())
                menu3.startActivity(SearchLiveGuideActivity::class.java)
        }
        val menu4 = findViewById<LinearLayout>(R.id.layMenu4)
        menu4.setOnClickListener {
            if (menu4.isLogined())
                menu4.startActivity(LiveGroupJoinByNumActivity::class.java)
        }
        val menu5 = findViewById<LinearLayout>(R.id.layMenu5)
        menu5.setOnClickListener {
            if (menu5.isLogined())
                menu5.startActivity(ExplainProductListActivity::class.java)
        }
        // The live-group card stays hidden until requestLiveGroupInfo finds a group.
        findViewById<LinearLayout>(R.id.layLiveGroup).visibility = View.GONE

        requestQueryBanner()
    }

    /**
     * Also used for pull-to-refresh, in which case the refresh frame is handed to ReqUi.
     * Auto-sliding and the live-group request start only after banners load successfully.
     */
    fun requestQueryBanner(layRefresh: PtrFrameLayout? = null) {
        requester().queryBanner(1).requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<List<BannerInfo>, BannerInfo>() {
                    override fun onSuccess(o: List<BannerInfo>) {
                        bannerAdapter.set(o)
                        // Restarts the timer from scratch, so a refresh also resets the slide
                        // interval.
                        notifyBannerAutoSliding(true)
                        requestLiveGroupInfo()
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    override fun onVisibilityChanged(changedView: View?, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        loge("main home top layout on Visibility changed " + "${changedView}    ## ${visibility} ")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loge("main home top layout on onAttachedToWindow")
        // Subscribes only while attached, so bus events are received only during that time.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
        loge("main home top layout on onDetachedFromWindow")
        // Stops the timer when detached. Reattaching does not restart it; only a resume event, a
        // finger release or a successful banner request does.
        notifyBannerAutoSliding(false)
    }

    /**
     * Delivered on the main thread. Pause and resume of the main activity stop and restart
     * auto-sliding, and a live-group refresh event reloads the card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        when (event.act) {
            Bus.MAIN_ACTIVITY_PAUSE -> notifyBannerAutoSliding(false)
            Bus.MAIN_ACTIVITY_RESUME -> notifyBannerAutoSliding(true)
            Bus.LIVE_GROUP_REFRESH -> requestLiveGroupInfo()
        }
    }

    fun requestLiveGroupInfo() {
        val user = App.get().currentUser
        // With no user signed in, nothing is requested. The card is hidden, the state is cleared
        // and the parent behavior is asked to re-layout at once.
        if (user == null) {
            currLiveGroupInfo = null
            findViewById<LinearLayout>(R.id.layLiveGroup).visibility = View.GONE
            ((layPage?.layoutParams as CoordinatorLayout.LayoutParams).behavior as MainHomeBehavior).reLayout = true
            requestLayout()
        } else {
            requester().liveGroupCurrInfo().requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                        override fun onSuccess(o: LiveGroupInfo) {
                            // A response with a null or empty groupId counts as having no current
                            // group.
                            currLiveGroupInfo = if (o.groupId.isNullOrEmpty()) null else o
                            if (currLiveGroupInfo == null) {
                                findViewById<LinearLayout>(R.id.layLiveGroup).visibility = View.GONE
                            } else {
                                findViewById<LinearLayout>(R.id.layLiveGroup).visibility = View.VISIBLE
                                o.let {
                                    // Falls back to a bundled placeholder cover when the group has
                                    // no image.
                                    if (!it.image.isNullOrEmpty()) findViewById<ImageView>(R.id
                                            .vLiveGroupCover).load(it.image) else findViewById<ImageView>(R.id.vLiveGroupCover)
                                            .setImageResource(R.mipmap.live_scenic_cover_blur)
                                    findViewById<TextView>(R.id.vLiveGroupName).text = it.groupName
                                    // The live-status line is shown only while liveInfoObj is
                                    // present.
                                    if (it.liveInfoObj == null) {
                                        findViewById<TextView>(R.id.vLiveInfo).visibility = View.GONE
                                    } else {
                                        findViewById<TextView>(R.id.vLiveInfo).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.vLiveInfo).text = "讲解直播中 已讲解${it.liveInfoObj!!
                                                .homeLiveTimeInfo()}"
                                    }
                                    // The group id is read from currLiveGroupInfo when clicked,
                                    // not captured from o.
                                    findViewById<LinearLayout>(R.id.layLiveGroup).setOnClickListener { _ ->
                                        startActivity(LiveGroupActivity::class.java, mapOf("liveGroupId" to "${
                                        currLiveGroupInfo?.groupId}"))
                                    }
                                }
                            }

                            ((layPage?.layoutParams as CoordinatorLayout.LayoutParams).behavior as
                                    MainHomeBehavior).reLayout = true
                            // Setting reLayout before requestLayout lets the parent behavior
                            // recompute positions for the card's new visibility, in both the shown
                            // and hidden cases.
                            requestLayout()
                        }
                    }.ui(ReqUi().disable(findViewById<LinearLayout>(R.id.layLiveGroup))))
        }
    }

    private fun notifyBannerAutoSliding(run: Boolean) {
        bannerAutoSlidingTask?.dispose()
        bannerAutoSlidingTask = null
        if (run) {
            // Calls asyncInterval with arguments 0 and 4. Each tick moves one page forward from
            // whatever page is current, so a manual swipe changes where the next tick starts.
            bannerAutoSlidingTask = asyncInterval(0L, 4L, Runnable {
                notifyBannerSliding(findViewById<ViewPager>(R.id.vBanner).currentItem + 1)
            })
        }
    }

    private fun notifyBannerSliding(pos: Int) {
        // Because the adapter reports a huge count, pos can keep growing. The adapter maps it back
        // with a modulo, while the indicator receives the raw value.
        findViewById<ViewPager>(R.id.vBanner).currentItem = pos
        findViewById<IndicatorView>(R.id.vBannerIndicator).select(pos, R.drawable.home_banner_dot_normal_shape, R
        .drawable.home_banner_dot_selected_shape)
    }
}
