/*
 * Shows a paged, pull-to-refresh list of evaluation groups, and each row opens a creation screen
 * for its group. The outer layout holds the paging state in currentIndex and fetchOver. A pull
 * resets both and fetches from zero, while scrolling to the bottom sets the offset to the number
 * of rows already shown and fetches the next page. Each response passes through
 * requestUserCenterEvaUnhandledGroupList, which appends to or replaces the inner adapter's
 * dataList, toggles the empty view and lets the load-more footer decide whether paging has
 * finished. Rows are bound by ViewHolder.refresh, which stores the item that the row's click
 * handler later serialises.
 */
package com.garbelor.tourist.business.live.eva

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.load
import com.garbelor.tourist.loge
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class UserCenterEvaGroupUnhandledListLayout @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {

    private val userCenterEvaGroupUnhandledListAdapter = UserCenterEvaGroupUnhandledListAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        // The row adapter and the load-more footer are handed to the recycler in this order, so
        // the footer sits after the rows.
        vRecycler.initialAdapter(listOf(userCenterEvaGroupUnhandledListAdapter, loadMoreAdapter))
        // Loads the next page only while fetchOver is false, using the number of rows held as the
        // offset; for example, 20 rows gives a request starting at index 20.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = userCenterEvaGroupUnhandledListAdapter.itemCount
                requestUserCenterEvaUnhandledGroupList()
            }
        })
        layRefresh.initialPullEvent(
                Runnable {
                    currentIndex = 0
                    fetchOver = false
                    requestUserCenterEvaUnhandledGroupList()
                },
                vRecycler
        )
    }

    class UserCenterEvaGroupUnhandledListAdapter
        : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = arrayListOf<EvaluationInfo>()

        // With reset, the list is replaced and fully redrawn. Otherwise rows are added at the end
        // and only the new range is announced; for example, 20 held plus 10 new gives an insert at
        // position 20 of 10 items.
        fun append(sourceList: List<EvaluationInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList += sourceList
                notifyDataSetChanged()
            } else {
                dataList += sourceList
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.live_eva_group_unhandled_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val s = dataList[position]
            // The cast is needed because the base signature is typed RecyclerView.ViewHolder,
            // while onCreateViewHolder only ever creates this ViewHolder.
            holder as ViewHolder
            holder.refresh(s)
        }

        override fun getItemCount() = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)

            init {
                // The listener reads evaUnhandledGroup at click time, so it opens the group of
                // whichever item was last bound to this recycled row.
                itemView.setOnClickListener {
                    itemView.startActivity(LiveGroupEvaGroupCreateActivity::class.java,
                            mapOf("liveGroupInfo" to itemView.toJson(evaUnhandledGroup.groupObj)))
                }
            }

            /**
             * Set by refresh; a click before the first bind would throw because the property is
             * still uninitialised.
             */
            lateinit var evaUnhandledGroup: EvaluationInfo

            fun refresh(s: EvaluationInfo) {
                evaUnhandledGroup = s
                // 图片封面
                if (evaUnhandledGroup.groupObj?.image.isNullOrEmpty()) {
                    vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                } else {
                    try {
                        // The image value is either a URL starting with http, which is loaded
                        // directly with center crop, or a JSON string array whose first entry is
                        // loaded.
                        if (evaUnhandledGroup.groupObj?.image!!.startsWith("http")) {
                            vCover.load(evaUnhandledGroup.groupObj?.image!!, evaUnhandledGroup.centerCrop())
                        } else {
                            val p: List<String> = evaUnhandledGroup.fromJson(evaUnhandledGroup.groupObj?.image!!,
                                    object : TypeToken<List<String>>() {}.type)
                            if (p.isNotEmpty()) {
                                vCover.load(p[0])
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while parsing or loading falls back to the placeholder
                        // cover.
                        e.printStackTrace()
                        vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                    }
                }
                vTitle.text = "${evaUnhandledGroup.groupObj?.groupName}"
                vTime.text = "${evaUnhandledGroup.createTime.secondsDayTimeInfo()} 结束讲解"
            }
        }
    }

    // The offset sent with the next request; zero marks a first page that replaces the list.
    private var currentIndex: Int = 0
    // Set from the footer's result after each page; while it is true, bottom scrolls trigger no
    // request.
    private var fetchOver: Boolean = false

    fun requestUserCenterEvaUnhandledGroupList(reInitial: Boolean = false) {
        if (reInitial) {
            currentIndex = 0
        }
        loge("UserCenterEvaGroupUnhandledListLayout requestUserCenterEvaUnhandledGroupList ")
        // Passes true only for a first-page request.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so the callback compares against the offset this request was sent with, not a
        // value changed by later scrolls or pulls.
        val requestIndex = currentIndex
        requester().userCenterEvaGroupUnhandledList(requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                    override fun onSuccess(o: EvaluationInfo) {
                        // Drops stale pages: a response for a non-zero offset is kept only if the
                        // list still holds exactly that many rows. For example, a page for offset
                        // 20 that arrives after a pull has shrunk the list to 10 rows is ignored.
                        if (requestIndex != 0 && requestIndex != userCenterEvaGroupUnhandledListAdapter.itemCount) return
                        userCenterEvaGroupUnhandledListAdapter
                                .append(o.evaluation, requestIndex == 0)
                        // The empty view shows only when no rows are held after this page.
                        layEmpty.visibility = if (userCenterEvaGroupUnhandledListAdapter.itemCount < 1) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        // The footer's return value decides whether further bottom scrolls may
                        // fetch, given the total rows and the size of this page.
                        fetchOver = loadMoreAdapter.hideRefreshing(
                                userCenterEvaGroupUnhandledListAdapter.itemCount,
                                o.evaluation.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

}
