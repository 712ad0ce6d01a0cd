/*
 * Shows a paged list of order messages with pull-to-refresh and load-more on scroll. Both triggers
 * set currentIndex and then call requestQueryMsgOrderList: a refresh resets it to zero, and
 * reaching the bottom sets it to the number of rows already loaded. Each response either replaces
 * or appends rows in MsgOrderAdapter, depending on the index the request was sent with. A page
 * shorter than Candy.FETCH_SIZE sets fetchOver, which stops further bottom-scroll loads until the
 * next refresh clears it.
 */
package com.garbelor.tourist.business.message

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.MsgOrderInfo
import com.garbelor.tourist.business.profile.OrderDetailActivity
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.msg_order_list_activity.*

class MsgOrderListActivity : BaseActivity() {
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter
    private lateinit var msgOrderAdapter: MsgOrderAdapter
    private lateinit var virtualLayoutManager: VirtualLayoutManager

    // Offset sent with the next request. It is zero for the first page, otherwise the current row
    // count, so with a page size of 20 it becomes 40 after two full pages.
    private var currentIndex = 0
    // Becomes true once the server returns a short page. Only a pull-to-refresh sets it back to
    // false.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_order_list_activity)
        layEmpty.setBackgroundColor(ContextCompat.getColor(App.get(), R.color.background_gray))

        // 列表
        virtualLayoutManager = VirtualLayoutManager(vRecycler.context)
        // The message rows are added before the load-more footer, so the footer always sits at the
        // end of the list.
        delegateAdapter = DelegateAdapter(virtualLayoutManager)
        vRecycler.run {
            itemAnimator = FadeInAnimator()
            layoutManager = virtualLayoutManager
            adapter = delegateAdapter
        }
        msgOrderAdapter = MsgOrderAdapter()
        delegateAdapter.addAdapter(msgOrderAdapter)
        loadMoreAdapter = LoadMoreAdapter()
        delegateAdapter.addAdapter(loadMoreAdapter)
        delegateAdapter.notifyDataSetChanged()

        // 下拉刷新
        layRefresh.let {
            PtrHeaderHelper.initDefault(it.context, it)
            it.setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    // Both fields must be reset before the request, so that the reply replaces the
                    // list and loading more is allowed again.
                    currentIndex = 0
                    fetchOver = false
                    requestQueryMsgOrderList()
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, view: View?, header: View?): Boolean {
                    // Refresh is allowed only when the recycler is scrolled to its top, not when
                    // the frame's own content view is.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
                }
            })
        }

        // 到了底部
        ScrollHelper.init(vRecycler, virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                // After the last page, further bottom-scroll events send no request.
                if (!fetchOver) {
                    currentIndex = msgOrderAdapter.itemCount
                    requestQueryMsgOrderList()
                }
            }
        })

        requestQueryMsgOrderList()
    }

    private fun requestQueryMsgOrderList() {
        loadMoreAdapter.refresh(true)
        // On a first-page load the footer stays hidden, so an empty or refreshing list shows no
        // loading row.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        // The index is captured here because currentIndex can change before the reply arrives. The
        // reply is then handled according to the index it was actually requested with.
        val requestIndex = currentIndex
        requester(this).queryMsgOrderList(requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgOrderInfo>, MsgOrderInfo>() {
                    override fun onSuccess(o: List<MsgOrderInfo>) {
                        // 设置数据
                        if (requestIndex == 0) msgOrderAdapter.set(o) else msgOrderAdapter.add(o)
                        // The empty view shows only when the adapter has no rows after this page
                        // has been applied.
                        layEmpty.visibility = if (msgOrderAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer is hidden while the total number of rows is below one page,
                        // for example 7 rows when the page size is 20.
                        loadMoreAdapter.contentVisibility(if (msgOrderAdapter.itemCount < Candy.FETCH_SIZE) View.GONE else View.VISIBLE)
                        // 检查是否已加载完
                        if (o.size < Candy.FETCH_SIZE) {
                            // 已加载完
                            fetchOver = true
                            // Switches the footer out of its loading state once no more pages
                            // exist.
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    override fun onResume() {
        super.onResume()
        // Uses the same page name as onPause, so the analytics start and end events pair up.
        analyticsOnPageStart(this, "消息(订单)")
    }

    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd(this, "消息(订单)")
    }

    class MsgOrderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<MsgOrderInfo>()

        /**
         * Replaces all rows and redraws the whole list, which is what a first-page or refresh
         * result needs.
         */
        fun set(orangeList: List<MsgOrderInfo>) {
            dataList.clear()
            dataList.addAll(orangeList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgOrderInfo>) {
            dataList.addAll(sourceList)
            // The insert starts at the old size. With 20 existing rows and 20 new ones, the range
            // notified is start 20, count 20.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Returns the same LinearLayoutHelper on every call, so the layout manager always gets one
         * helper for this adapter.
         */
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.msg_order_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast is valid because onCreateViewHolder only ever creates this ViewHolder type.
            holder as ViewHolder
            val o = dataList[position]
            holder.refresh(o, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vOrderNoTip: TextView = itemView.findViewById(R.id.vOrderNoTip)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vOrderNo: TextView = itemView.findViewById(R.id.vOrderNo)
            private val vContent: TextView = itemView.findViewById(R.id.vContent)

            /**
             * Assigned in refresh. The click listener reads it, so a row must be bound before it
             * can be tapped.
             */
            lateinit var moi: MsgOrderInfo
            var pos = -1

            init {
                // The label is fixed, so it is set once per holder here rather than on every bind.
                vOrderNoTip.text = AlignedTextUtils.justifyString("订单号", 4)
                itemView.setOnClickListener {
                    // The order detail screen receives the bound message's orderInfo as a JSON
                    // string under the key orderInfo.
                    itemView.startActivity(OrderDetailActivity::class.java,
                            mapOf("orderInfo" to itemView.toJson(moi.orderInfo)))
                }
            }

            fun refresh(msgOrderInfo: MsgOrderInfo, position: Int) {
                // The holder keeps the bound message so that a later click opens the order this
                // row currently shows, even after the view is recycled.
                moi = msgOrderInfo
                pos = position

                vTime.text = moi.createTime.convertToTimeInfo()
                vOrderNo.text = moi.order_no
                vContent.text = moi.info()
            }
        }
    }
}
