/*
 * Shows a paged list of followers, each as a name with a phone number in full-width brackets,
 * fetched through getUnSubscriberList for the activity and order ids taken from the launch intent.
 * Scrolling to the bottom asks for the next page at an offset equal to the number of items already
 * loaded. Pull-to-refresh resets the offset to zero and replaces the list. currentIndex and
 * fetchOver are shared by both triggers and by the response callback. Responses whose offset no
 * longer matches the loaded count are dropped, and the result of hideRefreshing decides whether
 * later bottom-scroll fetches still run.
 */
package com.garbelor.tourist.business.explain

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.Follower
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.activity_explain_wait_pay_member.*

class ExplainWaitPayMemberActivity : BaseActivity() {

    private var activityId: String? = null
    private var orderNo: String? = null
    private var currentIndex = 0 // 当前开始索引
    private var fetchOver = false // 拉取是否结束

    private val loadMoreAdapter = LoadMoreAdapter()

    private val memberAdapter = MemberAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain_wait_pay_member)

        activityId = intent.getStringExtra("activity_id")
        orderNo = intent.getStringExtra("order_no")
        // The member rows come before the load-more footer, so the footer always sits below the
        // last member.
        vRecycler.initialAdapter(listOf(memberAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts right after the loaded items; with 20 rows loaded, the
                // request asks from index 20.
                currentIndex = memberAdapter.itemCount
                requestGetSubscriberList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            // Clearing fetchOver lets bottom-scroll paging run again after a refresh, even if the
            // old list had reached its end.
            fetchOver = false
            currentIndex = 0
            requestGetSubscriberList()
        }, vRecycler)
        requestGetSubscriberList()
    }

    private fun requestGetSubscriberList() {
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // The offset is copied so the callback compares against the index this request used, not
        // one changed by a later trigger.
        val requestIndex = currentIndex
        // Both intent extras must be present, since the non-null assertions throw when either is
        // missing.
        requester().getUnSubscriberList(requestIndex, Candy.FETCH_SIZE, activityId!!, orderNo!!)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Follower, Follower>() {

                    override fun onSuccess(o: Follower) {
                        // Stale or duplicate pages are ignored; if two scroll events both request
                        // index 20, the first reply makes the count 40, so the second sees 20 !=
                        // 40 and returns.
                        if (requestIndex != 0 && requestIndex != memberAdapter.itemCount) return
                        // A reply for index 0 replaces the whole list, which is how a
                        // pull-to-refresh clears old rows.
                        memberAdapter.append(o.followerList, requestIndex == 0)
                        layEmpty.visibility = if (memberAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(memberAdapter.itemCount, o.followerList?.size ?: 0)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    inner class MemberAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<Follower>()

        /**
         * With reset the list is rebuilt and fully redrawn, otherwise only the new range is
         * announced.
         */
        fun append(sourceList: List<Follower>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // With 20 rows and 10 appended, size is 30, so the inserted range starts at 30 -
                // 10 = 20 and holds 10 items.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_explain_wait_pay_member, parent, false)
            return ViewHolder(inflate)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val item_explain_wait_pay_member_name: TextView = itemView.findViewById(R.id.item_explain_wait_pay_member_name)
            private val item_explain_wait_pay_member_phone: TextView = itemView.findViewById(R.id.item_explain_wait_pay_member_phone)

            private lateinit var fo: Follower

            fun refresh(entity: Follower) {
                this.fo = entity
                item_explain_wait_pay_member_name.text = fo.userName
                item_explain_wait_pay_member_phone.text = "（${fo.tel}）"
            }
        }
    }
}
