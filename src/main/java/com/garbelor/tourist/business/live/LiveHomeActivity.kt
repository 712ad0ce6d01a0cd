/*
 * Builds a screen whose recycler view stacks a single-item banner header above a load-more footer,
 * both delegate adapters sharing one list. The banner pager gets image data through set() on the
 * header adapter, and onBindViewHolder passes it to the holder's refresh(). An endless-looking
 * pager maps each page to a banner by modulo. The pager and indicator are exposed on the header
 * adapter so notifyBannerSliding() can move them from outside. A separate single-item menu adapter
 * shows a fixed four-cell grid whose cells open other screens only when the user is logged in.
 */
package com.garbelor.tourist.business.live

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.BannerInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.view.IndicatorView
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.WrappableGridLayoutManager
import com.garbelor.tourist.business.WebActivity
import com.garbelor.tourist.business.group.ApplyGroupActivity
import com.garbelor.tourist.business.group.GroupListActivity
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.guide.GuideListActivity

class LiveHomeActivity : BaseActivity() {

    private val liveHomeHeaderAdapter = LiveHomeHeaderAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_home_activity)
        // From KitKat on, the title bar is grown by the status bar height and padded down by the
        // same amount so its content sits below the status bar; for example a 72px status bar and
        // 144px title height give a 216px bar with 72px top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<LinearLayout>(R.id.layFit).layoutParams.height = Candy.statusBarHeight + resources.getDimensionPixelSize(R.dimen.title_height)
            findViewById<LinearLayout>(R.id.layFit).setPadding(0, Candy.statusBarHeight, 0, 0)
        }
        // The header adapter is listed before the load-more adapter, so the banner stays at the
        // top of the combined list.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(liveHomeHeaderAdapter, loadMoreAdapter))

    }

    /**
     * Holds its own banner list and hands it to the one holder on each bind; getItemCount is fixed
     * at 1, so the list length only changes what the inner pager shows.
     */
    class LiveHomeHeaderAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val layoutHelper = SingleLayoutHelper()
        private val dataList: MutableList<BannerInfo> = mutableListOf()

        /**
         * Receives every touch on the banner pager before the pager handles it; left null, touches
         * are passed through unchanged.
         */
        var vBannerTouchListener: View.OnTouchListener? = null
        /**
         * Both view references are filled in by the holder's init block, so they stay null until a
         * holder has been created, and the calls in notifyBannerSliding do nothing until then.
         */
        var vPager: ViewPager? = null
        var vIndicator: IndicatorView? = null

        /**
         * Copies the given items rather than keeping the caller's list, then rebinds the single
         * row so the holder picks up the new data.
         */
        fun set(sourceList: List<BannerInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()

        }

        /**
         * Takes a raw pager position, which may be far beyond the banner count because the pager
         * pages through a very large range.
         */
        fun notifyBannerSliding(pos: Int) {
            vPager?.currentItem = pos
            vIndicator?.select(pos, R.drawable.home_banner_dot_normal_shape, R.drawable.home_banner_dot_selected_shape)
        }


        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.main_home_list_header, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList)
        }

        override fun getItemCount(): Int = 1

        /**
         * Inner so that its init block can publish its pager and indicator into the enclosing
         * adapter's fields.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vBannerIndicator: IndicatorView = itemView.findViewById(R.id.vBannerIndicator)
            private val vBanner: ViewPager = itemView.findViewById(R.id.vBanner)
            /**
             * Separate from the adapter's dataList; it is filled only by refresh(), which the page
             * adapter then reads.
             */
            val bannerList: MutableList<BannerInfo> = mutableListOf()
            init {
                vBanner.adapter = object : PagerAdapter() {
                    override fun instantiateItem(container: ViewGroup, position: Int): Any {
                        val receiver = ImageView(container.context)
                        receiver.scaleType = ImageView.ScaleType.CENTER_CROP
                        // Page positions run past the list size, so the modulo wraps them back;
                        // with 3 banners, page 7 shows banner 7 % 3 = 1. getCount is 0 for an
                        // empty list, so this division is not reached then.
                        val current = bannerList[position % bannerList.size]
                        current.bannerIcon.asImageInto(receiver)
                        container.addView(receiver)
                        receiver.setOnClickListener {
                            // Clicks do nothing unless logged in; paramType 3 opens a guide with
                            // bannerParam as the id, 1 opens a web page with the banner title
                            // (empty when null) and bannerParam as the url, and any other type is
                            // ignored.
                            if (receiver.isLogined()) {
                                if (current.paramType == 3) {
                                    receiver.startActivity(GuideInfoActivity::class.java,
                                            mapOf("guideId" to current.bannerParam))
                                } else if (current.paramType == 1) {
                                    receiver.startActivity(WebActivity::class.java,
                                            mapOf("title" to (current.title ?: ""), "url" to current.bannerParam))
                                }
                            }
                        }
                        // The image view itself is the page key, which is why destroyItem casts
                        // the key to a View and isViewFromObject compares identity.
                        return receiver
                    }

                    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                        container.removeView(obj as View)
                    }

                    override fun isViewFromObject(view: View, obj: Any): Boolean {
                        return view == obj
                    }

                    // A single banner or none keeps the real count so there is nothing to swipe;
                    // two or more report Integer.MAX_VALUE so swiping never reaches an end.
                    override fun getCount(): Int {
                        return if (bannerList.size <= 1) bannerList.size else Integer.MAX_VALUE
                    }
                }
                // Returning false leaves the event unconsumed, so the pager still scrolls after
                // the external listener has seen it.
                vBanner.setOnTouchListener { v, event ->
                    vBannerTouchListener?.onTouch(v, event)
                    false
                }
                vBanner.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageSelected(position: Int) {
                        // Forwards the raw page position to the indicator.
                        vIndicator?.select(position, R.drawable.home_banner_dot_normal_shape, R.drawable.home_banner_dot_selected_shape)
                    }
                })
                vPager = vBanner
                vIndicator = vBannerIndicator
            }

            fun refresh(bl: List<BannerInfo>) {
                bannerList.clear()
                bannerList.addAll(bl)
                // Rebuilds the indicator dots for the new count with the first dot selected before
                // the pager redraws.
                vBannerIndicator.reset(bannerList.size, 0, R.drawable.home_banner_dot_normal_shape, R.drawable.home_banner_dot_selected_shape)
                vBanner.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows one row holding a nested grid; binding only asks the nested adapter to redraw, since
     * its four cells are fixed.
     */
    class HomeMenuAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val layoutHelper = SingleLayoutHelper()
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.main_home_list_menu, parent, false)
            return ViewHolder(view)

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount(): Int = 1

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val vRecycler: RecyclerView = itemView.findViewById(R.id.vRecycler)
            init {
                // A span of 4 matches the fixed four-item count, so all menu cells share one row.
                vRecycler.layoutManager = WrappableGridLayoutManager(vRecycler.context, 4)
                vRecycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        (holder as MenuViewHolder).refresh(position)
                    }

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                        val view = LayoutInflater.from(parent.context)
                                .inflate(R.layout.main_home_list_menu_content, parent, false)
                        return MenuViewHolder(view)
                    }

                    override fun getItemCount(): Int = 4

                }
            }

            fun refresh() {
                vRecycler.adapter?.notifyDataSetChanged()
            }
        }

        inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vIcon: ImageView = itemView.findViewById(R.id.vIcon)
            private val vText: TextView = itemView.findViewById(R.id.vText)
            /**
             * Starts at -1 so a click that arrives before the first refresh falls into the empty
             * else branch.
             */
            internal var pos = -1

            init {
                itemView.setBackgroundColor(Color.WHITE)
                // The same logged-in check as the banner, with the target chosen from the position
                // stored by refresh: 0 and 1 open the guide list, 1 also passing initTypeId "2", 2
                // opens the group list and 3 opens the group application.
                itemView.setOnClickListener {
                    if (itemView.isLogined()) {
                        when (pos) {
                            0 -> itemView.startActivity(GuideListActivity::class.java)
                            1 -> itemView.startActivity(GuideListActivity::class.java, mapOf("initTypeId" to "2"))
                            2 -> itemView.startActivity(GroupListActivity::class.java)
                            3 -> itemView.startActivity(ApplyGroupActivity::class.java)
                            else -> { }
                        }
                    }
                }
            }

            /**
             * Stores the position for the click handler and picks the icon and label for it;
             * positions outside 0 to 3 leave the views unchanged.
             */
            fun refresh(position: Int) {
                pos = position
                when (pos) {
                    0 -> {
                        vIcon.setImageResource(R.mipmap.home_menu_guide_all)
                        vText.text = "全部桔子"
                    }
                    1 -> {
                        vIcon.setImageResource(R.mipmap.home_menu_guide_driver)
                        vText.text = "带车桔子"
                    }
                    2 -> {
                        vIcon.setImageResource(R.mipmap.home_menu_trip)
                        vText.text = "查看行程"
                    }
                    3 -> {
                        vIcon.setImageResource(R.mipmap.home_menu_group_apply)
                        vText.text = "申请入团"
                    }
                }
            }
        }

    }

}
