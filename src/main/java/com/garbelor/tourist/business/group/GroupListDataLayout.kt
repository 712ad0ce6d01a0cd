/*
 * Pages through every group of the tourist in a pull-to-refresh layout whose recycler chains the
 * group rows with a load-more footer. The hosting screen requests the first page. Reaching the
 * bottom requests further pages, and a pull or a GROUP_INFO_CHANGED event requests a fresh first
 * page. Every request goes through one method that reads currentIndex, so callers set currentIndex
 * and fetchOver before calling it. A response replaces the rows when its offset is 0 and appends
 * them otherwise.
 */
package com.garbelor.tourist.business.group

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 跟团游(列表区域): all my groups, paged, each row opening the group's detail.
 */
class GroupListDataLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val groupAdapter = GroupAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset of the next page (the rows already shown); 0 makes the response replace the list.
    var currentIndex = 0
    /**
     * Holds the footer's hideRefreshing result after each page; while it is true, reaching the
     * bottom requests nothing. handleBusEvent clears it before reloading.
     */
    var fetchOver = false

    /**
     * 群分类 of queryGroupList: 0 lists only the groups waiting for an evaluation, 1 every group of the tourist.
     */
    private val queryType = 1

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(groupAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already held: with 20 rows shown, the
                // request asks for offset 20.
                currentIndex = groupAdapter.itemCount
                requestQueryGroupDataListByType()
            }
        })
        PtrHeaderHelper.initDefault(context, layRefresh)
        // Pull handling is delegated to GroupListDataLayoutPtrHandler, which is given the refresh
        // view, this layout and the context.
        layRefresh.setPtrHandler(GroupListDataLayoutPtrHandler(layRefresh, this, context))
    }

    fun requestQueryGroupDataListByType() {
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // The offset is captured so that the response is matched against the request that produced
        // it, not against a currentIndex changed in the meantime.
        val requestIndex = currentIndex
        requester().queryGroupList(requestIndex, Candy.FETCH_SIZE, queryType)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                    override fun onSuccess(o: GroupInfo) {
                        // Drops a page that no longer lines up with the rows held. If a page for
                        // offset 20 arrives after a reload left 10 rows, appending it would
                        // misplace rows, so it is ignored. Responses for offset 0 always apply.
                        if (requestIndex != 0 && requestIndex != groupAdapter.itemCount) return
                        groupAdapter.append(o.groupList, requestIndex == 0)
                        layEmpty.visibility = if (groupAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing is given the row total and the size of this page, and its
                        // result is kept as fetchOver, which gates the scroll listener.
                        fetchOver = loadMoreAdapter.hideRefreshing(groupAdapter.itemCount, o.groupList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration lasts only while the view is attached, so a detached layout receives no bus
        // events.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        // Only a list already loaded is reloaded; a hidden, never-loaded list waits to be shown.
        if (event.act == Bus.GROUP_INFO_CHANGED && groupAdapter.itemCount > 0) {
            currentIndex = 0
            fetchOver = false
            requestQueryGroupDataListByType()
        }
    }

    /**
     * Rows are GroupListCalendarContentLayout, the same row the calendar shows under the month.
     */
    class GroupAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<GroupInfo>()

        /**
         * With reset, the rows are replaced and everything is redrawn. Otherwise the page is
         * appended and only the new range is announced: 20 rows held plus 10 received notifies
         * positions 20 to 29.
         */
        fun append(sourceList: List<GroupInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Rows are built in code rather than inflated, so full-width layout params are set
            // here.
            val row = GroupListCalendarContentLayout(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ViewHolder(row)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            ((holder as ViewHolder).itemView as GroupListCalendarContentLayout).set(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
