/*
 * Shows a paged, scrollable list of activities for one sight, with a load-more footer below it.
 * Both adapters are combined into one RecyclerView through vlayout's DelegateAdapter. A caller
 * starts the first page with requestLiveScenicSpotExplainList, which stores the sight arguments.
 * Later, the scroll-to-bottom listener reuses those arguments and passes the current item count as
 * the next offset. Each response replaces or extends the adapter's list, toggles the empty view
 * and sets fetchOver, which stops further paging. The ViewHolder binds one Activity per row and
 * opens its order detail on click.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.Candy
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.R
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.business.explain.ExplainOrderDetailActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

import java.util.ArrayList

class LiveScenicSpotExplainListLayout(context: Context) : FrameLayout(context), LiveScenicSpotPageLayout.ScrollableViewProvider {

    val scenicSpotExplainAdapter = ScenicSpotExplainAdapter()
    val loadMoreAdapter = LoadMoreAdapter()

    /**
     * Set from the value hideRefreshing returns after each page; once true, reaching the bottom
     * sends no more requests.
     */
    private var fetchOver = false
    /**
     * Offset of the next page to fetch: 0 for the first page or a reload, otherwise the number of
     * items already loaded.
     */
    private var currentIndex = 0

    /**
     * Kept so the scroll listener can repeat the request; while both are null, reaching the bottom
     * does nothing.
     */
    private var mSightId: String? = null
    private var mIsCustomizeSight: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(scenicSpotExplainAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the loaded rows, e.g. with 20 rows loaded the request
                // asks from index 20.
                currentIndex = scenicSpotExplainAdapter.itemCount
                if (mSightId != null && mIsCustomizeSight != null) {
                    requestLiveScenicSpotExplainList(mSightId!!, mIsCustomizeSight!!)
                }
            }
        })
    }

    fun requestLiveScenicSpotExplainList(sightId: String, isCustomizeSight: String, reInitial: Boolean = false) {
        if (reInitial) {
            currentIndex = 0
        }

        mSightId = sightId
        mIsCustomizeSight = isCustomizeSight

        // Passes true only when the first page is being loaded.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so the callback checks the offset this request was sent with, even if
        // currentIndex changes before the response arrives.
        val requestIndex = currentIndex
        requester().getSightActivityList(requestIndex, Candy.FETCH_SIZE, mSightId!!, mIsCustomizeSight!!)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Activity, Activity>() {
                    override fun onSuccess(o: Activity) {
                        // Drops a paged response whose offset no longer matches the list size.
                        // E.g. two bottom-scroll requests both sent at offset 20: the first
                        // appends 20 rows, so the second sees 40 ≠ 20 and is ignored. Offset-0
                        // responses are always applied.
                        if (requestIndex != 0 && requestIndex != scenicSpotExplainAdapter.itemCount) return
                        val scenicSpotGroupList = o.activityList
                        // Offset 0 replaces the whole list; any other offset appends.
                        scenicSpotExplainAdapter.append(scenicSpotGroupList, requestIndex == 0)
                        // The empty placeholder is visible only when no rows remain after the
                        // update.
                        layEmpty.visibility = if (scenicSpotExplainAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing receives the total and the page size, and its result
                        // decides whether more pages remain.
                        fetchOver = loadMoreAdapter.hideRefreshing(scenicSpotExplainAdapter.itemCount, scenicSpotGroupList.size)
                    }
                })
    }

    /**
     * Gives the enclosing page layout the RecyclerView, for its scroll handling.
     */
    override fun getScrollableView(): View {
        return vRecycler
    }

    class ScenicSpotExplainAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One helper instance, returned each time onCreateLayoutHelper is called.
         */
        val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<Activity>()

        fun append(sourceList: List<Activity>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // The inserted range starts at the old size, e.g. 20 existing plus 10 new gives
                // size 30, so the range is positions 20 to 29.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_live_scenic_spot_explain, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder1 = holder as ViewHolder
            holder1.refresh(dataList.get(position))
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Assigned in refresh; the click listener reads it at click time, so a recycled holder
             * opens the activity it is currently bound to.
             */
            lateinit var activity: Activity

            private val item_live_scenic_spot_explain_icon = itemView.findViewById<ImageView>(R.id.item_live_scenic_spot_explain_icon)
            private val item_live_scenic_spot_explain_start_time = itemView.findViewById<TextView>(R.id.item_live_scenic_spot_explain_start_time)
            private val item_live_scenic_spot_explain_person = itemView.findViewById<TextView>(R.id.item_live_scenic_spot_explain_person)
            private val item_live_scenic_spot_explain_title = itemView.findViewById<TextView>(R.id.item_live_scenic_spot_explain_title)
            private val item_live_scenic_spot_explain_money = itemView.findViewById<TextView>(R.id.item_live_scenic_spot_explain_money)
            private val item_live_scenic_spot_explain_info = itemView.findViewById<TextView>(R.id.item_live_scenic_spot_explain_info)


            init {
                itemView.setOnClickListener({
                    // The detail screen receives the activity id as a string under "activity_id".
                    itemView.startActivity(ExplainOrderDetailActivity::class.java, mapOf("activity_id" to activity.id.toString()))
                })
            }

            fun refresh(activity: Activity) {
                this.activity = activity
                activity.guideObj.icon.asImageInto(item_live_scenic_spot_explain_icon, GlideOptions.Circle)
                // The start time is formatted by secondsDayTimeInfo with the "explain" argument,
                // then 场 is appended.
                item_live_scenic_spot_explain_start_time.text = "${activity.startTime.secondsDayTimeInfo("explain")}场"
                // Shown as "achievePerson / number".
                item_live_scenic_spot_explain_person.text = "${activity.achievePerson} / ${activity.number}"
                item_live_scenic_spot_explain_title.text = activity.productObj.title
                item_live_scenic_spot_explain_money.text = "${activity.money}元"
                item_live_scenic_spot_explain_info.text = "${activity.guideObj.displayName()} 讲解，预计讲${activity.showTime}分钟"
            }
        }
    }
}
