/*
 * Shows a paged list of balance-change messages with pull-to-refresh and loading on scroll.
 * onCreate chains a message adapter and a LoadMoreAdapter footer into one DelegateAdapter,
 * attaches the pull handler and a scroll-to-bottom listener, and then makes the first request.
 * requestQueryMsgBalanceList asks for FETCH_COUNT items starting at currentIndex; a response for
 * index 0 replaces the rows and any other response is appended. currentIndex and fetchOver are
 * shared between the refresh handler, the scroll listener and the response callback. The adapter
 * chooses a row layout from each item's messageType: types 4 to 7 get the detail row, and every
 * other type gets view_none.
 */
package com.garbelor.tourist.business.message

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.MsgBalanceInfo
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.NoneViewHolder
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.msg_balance_change_list_activity.*

class MsgBalanceChangeListActivity : BaseActivity() {

    // Page size sent with every request, and also a threshold: a response shorter than this ends
    // paging, and the footer stays hidden while fewer rows than this are shown.
    private val FETCH_COUNT = 10

    // Offset of the next request. 0 means a full reload that replaces the list; any other value is
    // the number of rows already loaded.
    private var currentIndex = 0
    // Set when a page comes back short. It blocks further scroll-triggered loads until a
    // pull-to-refresh resets it.
    private var fetchOver = false
    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var msgBalanceChangeAdapter: MsgBalanceChangeAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_balance_change_list_activity)

        vRecycler.apply {
            virtualLayoutManager = VirtualLayoutManager(context)
            delegateAdapter = DelegateAdapter(virtualLayoutManager)

            itemAnimator = FadeInAnimator()

            layoutManager = virtualLayoutManager
            adapter = delegateAdapter

            // The message adapter is added before the load-more adapter so the footer is laid out
            // after all message rows.
            msgBalanceChangeAdapter = MsgBalanceChangeAdapter()
            delegateAdapter.addAdapter(msgBalanceChangeAdapter)
            loadMoreAdapter = LoadMoreAdapter()
            delegateAdapter.addAdapter(loadMoreAdapter)

            delegateAdapter.notifyDataSetChanged()
        }

        layRefresh.apply {
            PtrHeaderHelper.initDefault(context, this)
            setPtrHandler(object : PtrHandler {

                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    // Both fields are reset before the request so its response replaces the list
                    // and scroll paging works again.
                    currentIndex = 0
                    fetchOver = false
                    requestQueryMsgBalanceList()
                }

                // Pulling is allowed only when vRecycler is scrolled to its top.
                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
                }
            })
        }

        vRecycler.apply {
            ScrollHelper.init(this, virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
                override fun onScrollToBottom() {
                    if (!fetchOver) {
                        // The next offset is the current row count. For example, with 20 rows
                        // loaded the request asks for items starting at 20.
                        currentIndex = msgBalanceChangeAdapter.itemCount
                        requestQueryMsgBalanceList()
                    }
                }
            })
        }

        requestQueryMsgBalanceList()
    }

    // Starts one page request and, on success, merges the page into the adapter and updates the
    // empty view, the footer and the end-of-data flag.
    private fun requestQueryMsgBalanceList() {
        loadMoreAdapter.apply {
            refresh(true)
            // The footer content is shown only while loading a later page, not during the first
            // load or a refresh.
            contentVisibility(if (currentIndex != 0) View.VISIBLE else View.GONE)
        }

        // The offset is captured so the callback compares against the value this request used,
        // because currentIndex may change before the response arrives.
        val requestIndex = currentIndex
        requester().queryMsgBalanceList(requestIndex, FETCH_COUNT)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgBalanceInfo>, MsgBalanceInfo>() {
                    override fun onSuccess(o: List<MsgBalanceInfo>) {
                        // Drops a page that no longer fits. If the list has 20 rows when a page
                        // requested at offset 10 returns, the counts differ and the page is
                        // ignored, so rows are not duplicated.
                        if (requestIndex != 0 && requestIndex != msgBalanceChangeAdapter.itemCount) return
                        if (requestIndex == 0) {
                            msgBalanceChangeAdapter.set(o)
                        } else {
                            msgBalanceChangeAdapter.add(o)
                        }

                        layEmpty.visibility = if (msgBalanceChangeAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // With fewer rows than one page, for example 7, the footer is hidden
                        // because there is nothing further to load.
                        loadMoreAdapter.contentVisibility(if (msgBalanceChangeAdapter.itemCount < FETCH_COUNT) View.GONE else View.VISIBLE)

                        // A short page, including an empty one, marks the end of the data and
                        // turns the footer's refresh flag off.
                        if (o.size < FETCH_COUNT) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // Page-start and page-end analytics are paired in onResume and onPause under the same page
    // name.
    override fun onResume() {
        super.onResume()
        analyticsOnPageStart("消息(金额变动通知)")
    }

    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd("消息(金额变动通知)")
    }

    // Holds the loaded messages in dataList and turns each one into a row whose layout depends on
    // its messageType.
    class MsgBalanceChangeAdapter() : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<MsgBalanceInfo>()

        /**
         * Replaces all rows, so the whole list is redrawn.
         */
        fun set(orangeList: List<MsgBalanceInfo>) {
            dataList.clear()
            dataList.addAll(orangeList)
            notifyDataSetChanged()
        }

        /**
         * The inserted range starts at the old size. For example, with 10 rows plus 5 new ones,
         * positions 10 to 14 are notified.
         */
        fun add(sourceList: List<MsgBalanceInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun getItemViewType(position: Int): Int {
            // A null messageType maps to 0, which falls into the view_none branch below.
            return dataList[position].messageType ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // Types 4 to 7 share one detail layout; any other type gets a view_none row with a
                // NoneViewHolder.
                4, 5, 6, 7 -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                            R.layout.msg_balance_change_1_list_content,
                            parent,
                            false)
                    ViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                            R.layout.view_none,
                            parent,
                            false)
                    NoneViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                // Only types 4 to 7 are bound, and the cast matches the holder that
                // onCreateViewHolder makes for those types.
                4, 5, 6, 7 -> {
                    (holder as MsgBalanceChangeAdapter.ViewHolder).apply {
                        refresh(dataList[position], position)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Holds the detail row's views and fills them from one MsgBalanceInfo according to its
         * messageType.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private lateinit var mbi: MsgBalanceInfo

            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vState = itemView.findViewById<TextView>(R.id.vState)
            private val vWayTip = itemView.findViewById<TextView>(R.id.vWayTip)
            private val vWay = itemView.findViewById<TextView>(R.id.vWay)
            private val vMoneyTip = itemView.findViewById<TextView>(R.id.vMoneyTip)
            private val vMoney = itemView.findViewById<TextView>(R.id.vMoney)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vMsg = itemView.findViewById<TextView>(R.id.vMsg)

            var pos = -1 // 根据个数动态的下标

            init {
                // The amount label does not change between rows, so it is justified to a width of
                // 4 once, when the holder is created.
                vMoneyTip.text = AlignedTextUtils.justifyString("金额", 4)
                this.pos = -1
            }

            /**
             * The time and message text are always filled in. Each type branch sets the
             * payment-method row's visibility explicitly, because a recycled holder keeps the
             * visibility from its previous row.
             */
            fun refresh(msgBalanceInfo: MsgBalanceInfo, position: Int) {
                mbi = msgBalanceInfo
                pos = position

                vTime.text = mbi.createTime.convertToTimeInfo()
                vMsg.text = mbi.info()

                when (mbi.messageType) {
                    4 -> {
                        vWayTip.visibility = View.GONE
                        vWay.visibility = View.GONE

                        vTitle.text = "团款通知"
                        vState.text = "已到账"
                        vMoney.text = mbi.groupMoney.balance
                    }
                    5 -> {
                        vWayTip.visibility = View.VISIBLE
                        vWay.visibility = View.VISIBLE
                        // Pay type codes 1 to 4 map to named payment methods; any other code shows
                        // a fallback label.
                        vWay.text = when (mbi.rechargeInfo.payType) {
                            1 -> "支付宝"
                            2 -> "微信"
                            3 -> "账户余额"
                            4 -> "银联"
                            else -> "未知方式"
                        }
                        vTitle.text = "充值通知"
                        vState.text = "已到账"
                        // This branch converts totalPrice with toString before zeroTrim, while
                        // types 6 and 7 call zeroTrim on totalPrice directly.
                        vMoney.text = mbi.rechargeInfo.totalPrice.toString().zeroTrim()
                    }
                    6 -> {
                        vWayTip.visibility = View.GONE
                        vWay.visibility = View.GONE

                        vTitle.text = "团款通知"
                        vState.text = "已到账"
                        vMoney.text = mbi.orderInfo.totalPrice.zeroTrim()
                    }
                    7 -> {
                        vWayTip.visibility = View.VISIBLE
                        vWay.visibility = View.VISIBLE
                        vWay.text = mbi.orderInfo.payType()
                        vTitle.text = "团款通知"
                        vState.text = "已付款"
                        // Type 7 is the only branch that shows the paid state and puts a minus
                        // sign before the amount.
                        vMoney.text = "-" + mbi.orderInfo.totalPrice.zeroTrim()
                    }
                }
            }
        }

    }
}
