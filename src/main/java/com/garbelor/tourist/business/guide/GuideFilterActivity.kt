/*
 * A screen that lists guides matching conditions picked in a filter popup, with pull-to-refresh
 * and paged loading. The popup's listener copies each changed condition into nullable query fields
 * and into label strings for analytics. Confirming the popup, pulling to refresh and scrolling to
 * the bottom all call requestQueryOrangeListByFilter, which uses currentIndex as the offset and
 * FETCH_COUNT as the page size. A response replaces the list when the offset is 0 and appends to
 * it otherwise. A page shorter than FETCH_COUNT sets fetchOver, which stops further scroll loads
 * until paging is reset.
 */
package com.garbelor.tourist.business.guide

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.calendar
import com.garbelor.tourist.timeInSeconds
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GuideFilterLevelInfo
import com.garbelor.tourist.api.resp.GuideFilterTimeInfo
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.guide_filter_activity.*

class GuideFilterActivity : BaseActivity() {

    // Page size of each request; also the threshold for ending paging and for showing the
    // load-more footer.
    private val FETCH_COUNT = 20
    // Count from the last applied response; -1 until the first success.
    private var totalCount = -1L

    // Query fields stay null while a condition is unset and are passed to the request as they are;
    // startTime and endTime are in seconds.
    private var startTime: Long? = null
    private var endTime: Long? = null
    private var region: String? = null
    private var gender: Int? = null
    private var isDriverCar: Int? = null
    private var language: String? = null
    private var tourTimeId: Int? = null
    private var grade: Int? = null

    // Labels for the analytics event only; the listener fills an unset condition with the same
    // placeholder label.
    private var analyticsArea: String? = null
    private var analyticsGender: String? = null
    private var analyticsLv: String? = null
    private var analyticsGuideTime: String? = null

    // Assigned after the menu click listener is set, which is fine because the listener reads it
    // only when a click happens after onCreate.
    lateinit var guideFilterConditionManger: GuideFilterConditionManager

    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter

    private lateinit var guideAdapter: GuideAdapter2

    private lateinit var loadMoreAdapter: LoadMoreAdapter

    // Offset of the next request: 0 for a fresh list, otherwise the number of guides already
    // shown.
    private var currentIndex = 0
    // True once a short page came back; reset to false only by confirm or refresh.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_filter_activity)

        layTitle!!.vMenu!!.run {
            setOnClickListener {
                guideFilterConditionManger.showPopupWindow(this)
            }
        }
        guideFilterConditionManger = GuideFilterConditionManager(this).apply {
            setListener(object : GuideFilterConditionManager.Listener {
                override fun onItemChanged(area: String?, lang: String?, freeTimeStart: String?, freeTimeEnd: String?, gender: Int?, level: GuideFilterLevelInfo?, workTime: GuideFilterTimeInfo?, isCar: Int?) {
                    this@GuideFilterActivity.startTime = freeTimeStart?.let { calendar(it, "yyyy-MM-dd") }?.timeInSeconds()
                    this@GuideFilterActivity.endTime = freeTimeEnd?.let { calendar(it, "yyyy-MM-dd") }?.timeInSeconds()
                    // Moves the end forward by 24*60*60-1 = 86399 seconds so the end date is
                    // inclusive; a value of 0 becomes 86399.
                    this@GuideFilterActivity.endTime = endTime?.let { it + 24 * 60 * 60 - 1 }
                    // Region is sent as a one-element JSON array, so area X becomes ["X"]; unset
                    // gives an empty string, not null.
                    this@GuideFilterActivity.region = if (area.isNullOrEmpty()) "" else """["$area"]"""
                    analyticsArea = if (area.isNullOrEmpty()) "不限" else area
                    this@GuideFilterActivity.language = lang
                    this@GuideFilterActivity.gender = gender
                    // Codes 0 and 1 get their own labels; any other value, including null, gets
                    // the placeholder.
                    analyticsGender = when (gender) {
                        0 -> "女"
                        1 -> "男"
                        else -> "不限"
                    }
                    isDriverCar = isCar
                    tourTimeId = workTime?.id
                    analyticsGuideTime = workTime?.tourTime ?: "不限"
                    grade = level?.id
                    analyticsLv = level?.name ?: "不限"
                }

                override fun onConfirmed() {
                    // Values match the key array by position.
                    analyticsOnEvent(
                            this@GuideFilterActivity,
                            "orange_filter_id",
                            arrayOf("location", "language", "idleTime", "gender", "level", "guideTime", "userType"),
                            arrayOf(if (analyticsArea.isNullOrEmpty()) "不限" else analyticsArea!!,
                                    if (language.isNullOrEmpty()) "不限" else language!!,
                                    analyticsGuideTime!!, analyticsGender!!, analyticsLv!!, analyticsGuideTime!!, "导游"))
                    guideFilterConditionManger.dismissPopupWindow()
                    // Offset 0 makes the response replace the current list rather than append to
                    // it.
                    currentIndex = 0
                    fetchOver = false
                    requestQueryOrangeListByFilter()
                }

            })
        }

        // The guide adapter is added before the load-more adapter, so the footer lays out below
        // the list.
        vRecycler.run {
            itemAnimator = FadeInAnimator()
            virtualLayoutManager = VirtualLayoutManager(context)
            layoutManager = virtualLayoutManager
            delegateAdapter = DelegateAdapter(virtualLayoutManager)
            adapter = delegateAdapter
            guideAdapter = GuideAdapter2()
            delegateAdapter.addAdapter(guideAdapter)
            loadMoreAdapter = LoadMoreAdapter()
            delegateAdapter.addAdapter(loadMoreAdapter)
            delegateAdapter.notifyDataSetChanged()
        }

        layRefresh.run {
            PtrHeaderHelper.initDefault(context, this)
            setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    // A refresh restarts from offset 0 and clears fetchOver so paging can resume.
                    currentIndex = 0
                    fetchOver = false
                    requestQueryOrangeListByFilter()
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Pull is allowed only when the list is scrolled to the top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
                }
            })
        }


        ScrollHelper.init(vRecycler, virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                if (fetchOver) return
                // The next offset is the number of guides already shown; after two full pages it
                // is 40.
                currentIndex = guideAdapter.itemCount
                requestQueryOrangeListByFilter()
            }
        })
        // Opens the filter popup, anchored to the title menu, when the screen starts.
        asyncTask(Runnable { guideFilterConditionManger.showPopupWindow(layTitle!!.vMenu!!) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on to the filter manager.
        guideFilterConditionManger.handleActivityResult(requestCode, resultCode, data)
    }

    private fun requestQueryOrangeListByFilter() {

        loadMoreAdapter.refresh(true)
        // The footer's content is hidden while the first page loads.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)

        val languages = if (language.isNullOrEmpty()) {
            ""
        } else {
            // Splits on the DOT_SEPARATOR regex, drops trailing empty parts and sends the rest as
            // a JSON array.
            toJson(ArrayList(language!!.split(Regex(Candy.DOT_SEPARATOR)).dropLastWhile { it.isEmpty() }))
        }

        // The offset is captured so that the response can be checked against the list as it was
        // when the request was sent.
        val requestIndex = currentIndex
        requester(this@GuideFilterActivity)
                .queryGuideListByFilter(
                        requestIndex,
                        FETCH_COUNT,
                        null,
                        null,
                        gender,
                        grade,
                        tourTimeId,
                        null,
                        languages,
                        region, startTime,
                        endTime,
                        isDriverCar,
                        null)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        // Drops stale pages. A response at offset 0 is always applied, but a
                        // response at offset 20 is ignored unless the list still holds exactly 20
                        // guides.
                        if (requestIndex != 0 && requestIndex != guideAdapter.itemCount) return
                        totalCount = o.count
                        notifyTotalCountChanged(o.count)
                        val orangeList = o.guideList
                        if (requestIndex == 0) {
                            guideAdapter.set(orangeList)
                        } else {
                            guideAdapter.add(orangeList)
                        }
                        // This runs after notifyTotalCountChanged, so the empty view in the end
                        // follows the item count rather than the reported count.
                        layEmpty.visibility = if (guideAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer shows only once the list holds at least one full page.
                        loadMoreAdapter.contentVisibility(if (guideAdapter.itemCount < FETCH_COUNT) View.GONE else View.VISIBLE)
                        if (orangeList.size < FETCH_COUNT) {
                            // A page shorter than FETCH_COUNT means there is no more data;
                            // refresh(false) undoes the refresh(true) made when the request
                            // started.
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    private fun notifyTotalCountChanged(count: Long?) {
        // A null or negative count hides the label, while a count of 0 shows the empty view.
        vCount.visibility = if (count == null || count < 0) View.GONE else View.VISIBLE
        vCount.text = "已为你搜索出 $count 位桔子"
        layEmpty.visibility = if (count != null && count < 1) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Paired with the page-end call in onPause under the same page name.
        analyticsOnPageStart("桔子筛选")
    }

    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd("桔子筛选")
    }
}
