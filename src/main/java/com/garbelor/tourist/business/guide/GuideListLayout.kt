/*
 * Shows a pull-to-refresh, paged list of guides for one guide type. The constructor joins a guide
 * adapter and a load-more footer into one delegate adapter. It then makes pull-down reload from
 * offset 0 and scroll-to-bottom fetch from the current item count. requestQueryGuideListByType is
 * the single fetch path: it replaces or appends the returned page and marks the end when a page
 * comes back short. currentIndex and fetchOver hold the paging state, which a refresh, login or
 * logout resets.
 */
package com.garbelor.tourist.business.guide

import android.widget.FrameLayout

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.resp.GuideTypeInfo
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.refresh_list_layout.view.*

/**
 * 导游列表
 */
class GuideListLayout : FrameLayout {
    @kotlin.jvm.JvmOverloads
    constructor(context: android.content.Context, attrs: android.util.AttributeSet? = null) : super(context, attrs) {

        android.view.LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)

        vRecycler.itemAnimator = FadeInAnimator()
        vRecycler.layoutManager = virtualLayoutManager
        vRecycler.adapter = AlphaInAnimationAdapter(delegateAdapter)

        guideAdapter = GuideAdapter2()
        // The guide adapter is added before the footer, so the footer always renders after the
        // last guide.
        delegateAdapter.addAdapter(guideAdapter)

        loadMoreAdapter = LoadMoreAdapter()
        delegateAdapter.addAdapter(loadMoreAdapter)

        delegateAdapter.notifyDataSetChanged()

        PtrHeaderHelper.initDefault(context, layRefresh)
        layRefresh.setPtrHandler(object : `in`.srain.cube.views.ptr.PtrHandler {
            override fun onRefreshBegin(frame: `in`.srain.cube.views.ptr.PtrFrameLayout?) {
                // A refresh restarts paging at offset 0 and clears the end flag, so later scrolls
                // can load again.
                currentIndex = 0

                fetchOver = false

                requestQueryGuideListByType()
            }

            override fun checkCanDoRefresh(frame: `in`.srain.cube.views.ptr.PtrFrameLayout?, content: android.view.View?, header: android.view.View?): Boolean {
                // Allows the pull only when the recycler's content is at its top, using the
                // library's default check.
                return `in`.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, layRefresh.findViewById(R.id.vRecycler), header)
            }
        })
        ScrollHelper.init(vRecycler, virtualLayoutManager, object: ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                // Once a short page has set fetchOver, reaching the bottom fetches nothing more.
                // Otherwise the next offset is the number of guides already shown, e.g. 20 after
                // one full page.
                if (!fetchOver) {
                    currentIndex = guideAdapter.itemCount
                    requestQueryGuideListByType()
                }
            }
        })
    }

    var pos = -1
    private lateinit var guideType: GuideTypeInfo
    private val virtualLayoutManager = VirtualLayoutManager(context)
    private val delegateAdapter = DelegateAdapter(virtualLayoutManager)
    private lateinit var guideAdapter: GuideAdapter2
    private lateinit var loadMoreAdapter: LoadMoreAdapter

    var FETCH_COUNT = 20
    var currentIndex = 0
    var fetchOver = false

    // Must be called before any fetch, because guideType is lateinit and its id is sent with every
    // request.
    fun setGuideTypeInfo(gt: GuideTypeInfo) {
        guideType = gt
    }

    fun requestQueryGuideListByType() {
        loadMoreAdapter.refresh(true)
        // The footer is hidden for a first-page load and shown for later pages.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) android.view.View.GONE else android.view.View.VISIBLE, loadMoreAdapter.convertDpToPx(12f))

        // The offset is copied so the callback compares against the value that was sent, even if
        // currentIndex changes before the reply arrives.
        val requestIndex = currentIndex
        com.garbelor.tourist.api.requester(this).queryGuideListByType(requestIndex, FETCH_COUNT, guideType.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : com.garbelor.tourist.api.SimpleObserver<com.garbelor.tourist.api.resp.GuideInfo, com.garbelor.tourist.api.resp.GuideInfo>() {
                    override fun onSuccess(o: com.garbelor.tourist.api.resp.GuideInfo) {
                        val orangeList = o.guideList

                        // Offset 0 replaces the list, and an offset equal to the current count
                        // appends. Any other offset means the list changed since the request, so
                        // the page is dropped and no view is touched.
                        if (requestIndex == 0) {
                            guideAdapter.set(orangeList)
                        } else if (requestIndex == guideAdapter.itemCount) {
                            guideAdapter.add(orangeList)
                        } else {
                            return
                        }

                        layEmpty.visibility = if (guideAdapter.itemCount < 1) android.view.View.VISIBLE else android.view.View.GONE

                        // With fewer guides than one page, e.g. 7, the footer stays hidden. With
                        // 20 or more it is shown.
                        loadMoreAdapter.contentVisibility(if (guideAdapter.itemCount < FETCH_COUNT) android.view.View.GONE else android.view.View.VISIBLE)

                        // A page shorter than FETCH_COUNT is taken as the last one. For pages of
                        // 20 then 7, the list ends at 27 and scroll-to-bottom stops fetching.
                        if (orangeList.size < FETCH_COUNT) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }.ui(com.garbelor.tourist.api.ReqUi().pull(layRefresh)))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Bus events reach this view only while it is attached to a window.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        // Login and logout both reset paging and reload from the first page. Other actions are
        // ignored.
        when (event.act) {
            Bus.LOGIN -> {
                currentIndex = 0
                fetchOver = false
                requestQueryGuideListByType()
            }
            Bus.LOGOUT -> {
                currentIndex = 0
                fetchOver = false
                requestQueryGuideListByType()
            }
            else -> {}
        }
    }
}
