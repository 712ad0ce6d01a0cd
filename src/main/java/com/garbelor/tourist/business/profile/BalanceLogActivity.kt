/*
 * Shows the balance log as a paged list inside a pull-to-refresh RecyclerView. onCreate builds a
 * vlayout DelegateAdapter holding the entry adapter followed by a LoadMoreAdapter footer, then
 * asks for the first page. Pull-to-refresh resets paging to index 0, and reaching the bottom
 * requests from the current item count. requestQueryWithdrawLog shares currentIndex and fetchOver
 * with those callbacks: a reply replaces the list when it started at 0 and appends otherwise, and
 * a short page sets fetchOver so no further loads are made. WithdrawLogAdapter holds the entries
 * and binds each one to a row.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.BalanceLogInfo
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper
import com.garbelor.tourist.zeroTrim

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import java.util.ArrayList

import jp.wasabeef.recyclerview.animators.FadeInAnimator

class BalanceLogActivity : BaseActivity() {
    /**
     * Set once a page returns fewer than FETCH_COUNT entries; bottom-scroll loads are skipped
     * until a refresh clears it.
     */
    private var fetchOver = false
    private val FETCH_COUNT = 10
    /**
     * Offset of the next request: 0 means the reply replaces the list, otherwise it equals the
     * adapter's item count when the request was made.
     */
    private var currentIndex = 0
    private lateinit var lmAdapter : LoadMoreAdapter
    private lateinit var vLayoutManager : VirtualLayoutManager
    private lateinit var delegateAdapter : DelegateAdapter
    private lateinit var withdrewLogAdapter : WithdrawLogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.balance_log_activity)

        val viewRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vLayoutManager = VirtualLayoutManager(viewRecycler.context)
        delegateAdapter = DelegateAdapter(vLayoutManager)
        viewRecycler.itemAnimator = FadeInAnimator()
        viewRecycler.layoutManager = vLayoutManager
        viewRecycler.adapter = delegateAdapter

        withdrewLogAdapter = WithdrawLogAdapter()
        delegateAdapter.addAdapter(withdrewLogAdapter)
        lmAdapter = LoadMoreAdapter()
        // Added after the entry adapter so the footer is laid out below the entries.
        delegateAdapter.addAdapter(lmAdapter)
        delegateAdapter.notifyDataSetChanged()

        findViewById<PtrFrameLayout>(R.id.layRefresh).let {
            PtrHeaderHelper.initDefault(it.context,it)
            it.setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    // Resetting both lets the reply be treated as a first page and turns paging
                    // back on after the end was reached.
                    currentIndex = 0
                    fetchOver = false
                    requestQueryWithdrawLog()
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Checks the RecyclerView itself rather than the content argument, so a
                    // refresh can only start while the list is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, findViewById<RecyclerView>(R.id.vRecycler), header)
                }
            })
        }
        // Load the next page when the list is scrolled to the end
        ScrollHelper.init(findViewById(R.id.vRecycler),vLayoutManager,object : ScrollHelper.OnScrollStateChangedListener{
            override fun onScrollToBottom() {
                if(!fetchOver){
                    // The offset is the number of entries already loaded: after 20 entries the
                    // request asks for index 20 with count 10.
                    currentIndex = withdrewLogAdapter.itemCount
                    requestQueryWithdrawLog()
                }
            }
        })

        // First load, with currentIndex still 0.
        requestQueryWithdrawLog()
    }

    private fun requestQueryWithdrawLog() {
        lmAdapter.refresh(true)
        // The footer content is hidden during a first-page load and shown only while appending.
        lmAdapter.contentVisibility(if(currentIndex == 0) View.GONE else View.VISIBLE)
        // Captured so the reply can be checked against the list as it was when the call was made.
        val requestIndex = currentIndex
        requester().queryBalanceLog(requestIndex, FETCH_COUNT)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<BalanceLogInfo>, BalanceLogInfo>(){
                    override fun onSuccess(o: List<BalanceLogInfo>) {
                        // Drops a stale append whose offset no longer matches the item count, for
                        // example when a refresh or another page arrived first, so entries are
                        // neither duplicated nor placed at the wrong offset.
                        if(requestIndex != 0 && requestIndex != withdrewLogAdapter.itemCount) return
                        if(requestIndex == 0){
                            withdrewLogAdapter.set(o)
                        }else{
                            withdrewLogAdapter.add(o)
                        }
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if(withdrewLogAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer stays hidden while fewer than a full page of entries is
                        // loaded in total.
                        lmAdapter.contentVisibility(if(withdrewLogAdapter.itemCount < FETCH_COUNT) View.GONE else View.VISIBLE)
                        // A short page, such as 7 of 10, marks the end. If the total is an exact
                        // multiple of 10, one more empty request is needed before fetchOver is
                        // set.
                        if(o.size<FETCH_COUNT){
                            fetchOver = true
                            lmAdapter.refresh(false)
                        }
                    }
                }.ui(ReqUi().pull(findViewById(R.id.layRefresh))))
    }

    class WithdrawLogAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>(){
        private val singleLayoutHelper = SingleLayoutHelper()
        private val dataList = ArrayList<BalanceLogInfo>()

        override fun onCreateLayoutHelper(): LayoutHelper = singleLayoutHelper

        fun set(sourceList : List<BalanceLogInfo>){
            dataList.clear()
            // An empty first page leaves the list empty, which makes the caller show layEmpty.
            if(sourceList.isNotEmpty()) dataList.addAll(sourceList)
            notifyDataSetChanged()
        }
        fun add(sourceList: List<BalanceLogInfo>){
            if(sourceList.isNotEmpty()) dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return NoticeViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.balance_log_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as NoticeViewHolder).refresh(dataList[position],position)
        }

        /**
         * The item count is also the paging offset read by the activity.
         */
        override fun getItemCount(): Int = dataList.size

        private inner class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vValue : TextView = itemView.findViewById(R.id.vValue)
            val vTime : TextView = itemView.findViewById(R.id.vTime)
            val vContent : TextView = itemView.findViewById(R.id.vContent)
            var pos = -1
            lateinit var bli : BalanceLogInfo

            fun refresh(balanceLogInfo: BalanceLogInfo, position: Int){
                bli = balanceLogInfo
                pos = position
                vContent.text = bli.content
                vTime.text = bli.createTime.convertToTimeInfo()
                // Type 1 is a debit, type 2 a credit
                vValue.text = "${when(bli.type){
                    1 -> "-"
                    2 -> "+"
                    else -> ""
                }}${bli.balance.zeroTrim()}"
                // Only type 2 gets the primary color; every other type, including those without a
                // sign, uses the normal color.
                if(bli.type == 2){
                    vValue.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
                }else{
                    vValue.setTextColor(ContextCompat.getColor(itemView.context, R.color.normal))
                }
            }
        }
    }
}
