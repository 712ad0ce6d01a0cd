/*
 * Shows one status's orders as a paged list that can be pulled down to refresh and extends itself
 * when scrolled to the bottom. Every load goes through requestGetOrderList, which asks for
 * Candy.FETCH_SIZE orders starting at offset currentIndex for this status. A reply replaces the
 * list when currentIndex is 0 and appends to it otherwise. The fields currentIndex, isRequesting
 * and fetchOver are shared by the pull handler, the scroll listener, the bus handler and the reply
 * callback. The lateinit adapters are set in onActivityCreated, so no request may start before it
 * runs.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseFragment
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.logd

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.refresh_list_layout.*

class OrderFragment: BaseFragment() {

    private var status = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments!! call throws if the fragment was created without arguments, and getInt
        // gives 0 if they lack a "status" key.
        status = arguments!!.getInt("status")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.refresh_list_layout, container, false)
    }

    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var orderAdapter: OrderAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        layEmpty.setBackgroundColor(ContextCompat.getColor(App.get(), R.color.background_gray))
        virtualLayoutManager = VirtualLayoutManager(vRecycler.context)
        vRecycler.layoutManager = virtualLayoutManager
        delegateAdapter = DelegateAdapter(virtualLayoutManager)
        vRecycler.adapter = delegateAdapter
        orderAdapter = OrderAdapter()
        orderAdapter.status = status
        // The adapters are added in this order so the load-more footer always comes after the
        // orders.
        delegateAdapter.addAdapter(orderAdapter)
        loadMoreAdapter = LoadMoreAdapter()
        delegateAdapter.addAdapter(loadMoreAdapter)

        PtrHeaderHelper.initDefault(activity, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // This checks vRecycler instead of the content view passed in, so a refresh can
                // only start when the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                currentIndex = 0
                fetchOver = false
                requestGetOrderList()
            }

        })

        ScrollHelper.init(vRecycler, virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                when {
                    // This is checked before fetchOver, so a bottom scroll during any request,
                    // including a pull refresh, is only logged.
                    isRequesting -> logd(this, "requestGetOrderList Api is requesting..")
                    fetchOver -> return
                    else -> {
                        // The next page starts after the orders already shown, so two full pages
                        // give an offset of 2 × FETCH_SIZE.
                        currentIndex = orderAdapter.itemCount
                        requestGetOrderList()
                    }
                }
            }
        })

        requestGetOrderList()
    }

    // The offset, the in-flight flag and the no-more-pages flag that gate every load.
    var currentIndex = 0
    var isRequesting = false
    var fetchOver = false

    private fun requestGetOrderList() {
        isRequesting = true
        loadMoreAdapter.refresh(true)
        // The footer's content is hidden on first-page loads and shown when a further page is
        // loading.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE, convertDpToPx(loadMoreAdapter, 12f))
        requester().queryOrderList(currentIndex, Candy.FETCH_SIZE, status)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<OrderInfo, OrderInfo>() {
                    override fun onSuccess(o: OrderInfo) {
                        isRequesting = false
                        // A reply to a first-page request replaces everything, while later pages
                        // are appended.
                        if (currentIndex == 0) orderAdapter.set(o.orderList)
                        else orderAdapter.add(o.orderList)
                        layEmpty.visibility = if (orderAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer is hidden when the whole list is shorter than one page.
                        loadMoreAdapter.contentVisibility(if (orderAdapter.itemCount < Candy.FETCH_SIZE) View.GONE else View.VISIBLE)
                        // A short page means nothing is left to load. For example, if 7 of
                        // FETCH_SIZE come back, fetchOver stops bottom-scroll loads until a
                        // refresh clears it.
                        if (o.orderList.size < Candy.FETCH_SIZE) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }

                    // currentIndex and fetchOver are left as they were, so scrolling to the bottom
                    // again retries the same offset.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        isRequesting = false
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.PUSH_REFRESH_ORDER_INFO -> {
                // Reloads from the first page, as a pull-to-refresh does.
                currentIndex = 0
                fetchOver = false
                requestGetOrderList()
            }
            Bus.ACTION_REFRESH_ORDER_LIST_AND_DETAIL -> {
                // The cast throws if the event carries anything other than an OrderInfo.
                val orderInfo = event.obj as OrderInfo
                orderAdapter.refreshOrderStatus(orderInfo)
            }
        }
    }

}
