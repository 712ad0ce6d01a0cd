/*
 * Shows a paged list of followers for one activity id and adds pull-to-refresh, load-on-scroll and
 * a button that opens the add-member screen. Each load goes through requestGetSubscriberList,
 * which puts its page into MemberAdapter, while LoadMoreAdapter acts as the footer in the same
 * recycler. currentIndex and fetchOver are shared by every path. Pull-to-refresh and the bus
 * refresh event reset them to 0 and false, while scrolling to the bottom moves the index to the
 * current row count.
 */
package com.garbelor.tourist.business.explain

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.Follower
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.activity_explain_order_member_list.*

class ExplainOrderMemberListActivity : BaseActivity() {

    // Read from the "activity_id" extra and asserted non-null on every request, so a missing extra
    // throws on the first load in onCreate.
    private var activityId: String? = null

    // Start offset for the next request; 0 means the response replaces the list instead of
    // extending it.
    private var currentIndex = 0
    // Set from hideRefreshing after each page; while true, scrolling to the bottom sends no
    // request.
    private var fetchOver = false

    private val loadMoreAdapter = LoadMoreAdapter()
    private val memberAdapter = MemberAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain_order_member_list)

        activityId = intent.getStringExtra("activity_id")

        // The member adapter comes first, so the load-more footer sits below the rows.
        vRecycler.initialAdapter(listOf(memberAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already shown: with 20 rows the request asks
                // from index 20.
                currentIndex = memberAdapter.itemCount
                requestGetSubscriberList()
            }
        })

        layRefresh.initialPullEvent(Runnable {
            fetchOver = false
            currentIndex = 0
            requestGetSubscriberList()
        }, vRecycler)

        requestGetSubscriberList()

        explain_order_member_list_add.setOnClickListener {
            startActivity(ExplainOrderAddMemberActivity::class.java, mapOf("activity_id" to "$activityId"))
        }
    }

    // Handles the refresh event the same way as pull-to-refresh, reloading from index 0.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.EXPLAIN_DETAIL_REFRESH -> {
                fetchOver = false
                currentIndex = 0
                requestGetSubscriberList()
            }
        }
    }

    private fun requestGetSubscriberList() {
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Copied into a local so the callback checks the offset this request was sent with, even
        // if currentIndex changes while the request runs.
        val requestIndex = currentIndex
        val req = requester(this).getSubscriberList(requestIndex, Candy.FETCH_SIZE, activityId!!).requestSchedulers()
        req.attach(this).subscribe(object : SimpleObserver<Follower, Follower>() {
            override fun onSuccess(o: Follower) {
                // Drops stale pages. If two scroll requests both start at 20 and the first grows
                // the list to 40, the second one's 20 no longer matches and is ignored. Index 0 is
                // always accepted.
                if (requestIndex != 0 && requestIndex != memberAdapter.itemCount) return
                // When requestIndex is 0 the list is replaced; otherwise the new page is appended
                // after the existing items.
                memberAdapter.append(o.followerList, requestIndex == 0)
                layEmpty.visibility = if (memberAdapter.itemCount < 1) View.VISIBLE else View.GONE
                // The total row count and this page's size decide whether more pages exist; a null
                // page counts as 0.
                fetchOver = loadMoreAdapter.hideRefreshing(memberAdapter.itemCount, o.followerList?.size ?: 0)
            }
        }.ui(ReqUi().pull(layRefresh)))
    }

    inner class MemberAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()
        val dataList = arrayListOf<Follower>()

        /**
         * A reset rebuilds the whole list; otherwise only the new tail range is announced.
         */
        fun append(sourceList: List<Follower>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // The range starts at the old size: 20 rows plus 10 new gives size 30, so the
                // insert is at 20 with a count of 10.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_explain_order_member_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private lateinit var fo: Follower

            private val item_explain_order_member_icon: ImageView = itemView.findViewById(R.id.item_explain_order_member_icon)
            private val item_explain_order_member_name: TextView = itemView.findViewById(R.id.item_explain_order_member_name)
            private val item_explain_order_member_phone: TextView = itemView.findViewById(R.id.item_explain_order_member_phone)
            private val item_explain_order_member_info: TextView = itemView.findViewById(R.id.item_explain_order_member_info)

            fun refresh(entity: Follower) {
                fo = entity

                fo.visitorObj.icon.asImageInto(item_explain_order_member_icon, GlideOptions.Circle)
                item_explain_order_member_name.text = fo.userName
                item_explain_order_member_phone.text = "（${fo.tel}）"
                // The creation time is formatted by secondsDayTimeInfo and followed by a fixed
                // label.
                item_explain_order_member_info.text = "${fo.createTime.secondsDayTimeInfo()} 购买"
            }
        }

    }
}
