/*
 * Shows one guide's schedule entries in a paged RecyclerView built from three delegate adapters:
 * the entry rows, an empty placeholder and a load-more footer. requestGuideArrangeTime fetches a
 * page of Candy.FETCH_SIZE rows starting at currentIndex. A fresh load uses offset 0 and replaces
 * the rows, while the scroll-to-bottom listener sets the offset to the current row count and
 * appends. mGuideId, currentIndex and fetchOver are shared between that listener and the response
 * handler, so requestGuideArrangeTime must run once before scrolling can load anything.
 */
package com.garbelor.tourist.business.guide

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.setDrawableRight
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GuideArrangeInfo
import com.garbelor.tourist.api.resp.GuideArrangeInfo2Active
import com.garbelor.tourist.view.EmptyAdapter
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.guide_info_time_list_layout.view.*

class GuideArrangeListLayout : FrameLayout, GuideInfoPageLayout.ScrollableViewProvider {

    // Remembered so the scroll listener can request more pages for the same guide; while still
    // null, reaching the bottom sends no request.
    private var mGuideId: Long? = null

    // Offset of the next page request, equal to the number of rows already shown when loading
    // more.
    private var currentIndex: Int = 0
    // Set from the footer after each response; while true, the scroll listener stops requesting
    // further pages.
    private var fetchOver: Boolean = false

    private val arrangeAdapter = GuideArrangeAllAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private val emptyAdapter = EmptyAdapter()

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.guide_info_time_list_layout, this)
        // Adapters are passed in this order: schedule rows, then the empty placeholder, then the
        // load-more footer.
        vRecycler.initialAdapter(listOf(arrangeAdapter, emptyAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable { // to load more
            if (!fetchOver) {
                // Offset paging: with 20 rows loaded, the next request starts at 20.
                currentIndex = arrangeAdapter.itemCount
                mGuideId?.let { requestGuideArrangeTime(false, it) }
            }
        })
    }

    override fun getScrollableView(): View {
        return vRecycler
    }

    // 获取导游档期信息
    fun requestGuideArrangeTime(reInitial: Boolean, guideId: Long) {
        if (reInitial) {
            currentIndex = 0
        }
        mGuideId = guideId
        // Passes true only for a first-page load, so the footer can tell a refresh from loading
        // more.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)

        val requestIndex = currentIndex
        // The non-null assertion holds because mGuideId was assigned just above.
        requester(this).guideArrangeActive(requestIndex, Candy.FETCH_SIZE, mGuideId!!)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<GuideArrangeInfo>, GuideArrangeInfo2Active>() {
                    override fun onSuccess(t: List<GuideArrangeInfo>) {
                        // Drops a stale response whose offset no longer matches the list. For
                        // example, a page requested at 20 is ignored if a refresh has meanwhile
                        // left 10 rows.
                        if (requestIndex != 0 && requestIndex != arrangeAdapter.itemCount) return
                        // requestIndex is taken when the request is sent. At 0 the list is
                        // replaced; otherwise the rows are appended.
                        arrangeAdapter.append(t, requestIndex == 0, mGuideId)
                        emptyAdapter.contentVisibility(when (arrangeAdapter.itemCount) {
                            0 -> View.VISIBLE
                            else -> View.GONE
                        }, 0, 0xFFF0EFF5.toInt())
                        // hideRefreshing is given the total row count and this page's size, and
                        // its result decides whether paging stops.
                        fetchOver = loadMoreAdapter.hideRefreshing(arrangeAdapter.itemCount, t.size)
                    }
                })
    }

    class GuideArrangeAllAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        val dataList = arrayListOf<GuideArrangeInfo>()

        var mGuideId: Long? = null

        fun append(sourceList: List<GuideArrangeInfo>, reset: Boolean, guideId: Long?) {
            mGuideId = guideId

            // Reset clears and redraws everything, so earlier rows from another guide or offset do
            // not survive a refresh.
            if (reset) { // refresh
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else { // to load more
                dataList.addAll(sourceList)
                // The inserted range starts at the old size. For example, 20 rows plus 10 new ones
                // notify positions 20 to 29.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_info_time_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder : RecyclerView.ViewHolder {
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vContent: TextView = itemView.findViewById(R.id.vContent)

            /**
             * Assigned in refresh before any read, so a holder is only valid after it has been
             * bound once.
             */
            lateinit var gai: GuideArrangeInfo

            constructor(itemView: View) : super(itemView)

            fun refresh(guideArrangeInfo: GuideArrangeInfo) {
                this.gai = guideArrangeInfo
                vTime.text = "${gai.startTime.secondsDayTimeInfo("MM-dd_CH")}~${gai.endTime.secondsDayTimeInfo("MM-dd_CH")}"
                // Type 1 gets the free icon and type 2 the busy icon; any other type clears the
                // right drawable so a recycled row keeps no stale icon.
                when (gai.type) {
                    1 -> vTime.setDrawableRight(R.mipmap.guide_info_time_free)
                    2 -> vTime.setDrawableRight(R.mipmap.guide_info_time_busy)
                    else -> vTime.setDrawableRight(null)
                }
                vContent.text = gai.remarks
            }
        }
    }
}
