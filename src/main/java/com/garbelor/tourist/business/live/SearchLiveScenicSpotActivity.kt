/*
 * Lists scenic spots page by page, optionally filtered by a keyword and sent with the last known
 * location, and opens a spot's page on tap. Three triggers share one request method. Scrolling to
 * the bottom loads the next page, starting from the current item count. Pull-to-refresh and a
 * search action restart from 0. Each response checks the start index it asked for against the
 * list, so a late page is dropped instead of being appended in the wrong place. fetchOver, set
 * after each page, stops bottom-scroll loading, while refresh and search still run and recompute
 * it.
 */
package com.garbelor.tourist.business.live

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.hideSoftKeyboard
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.isEmpty
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.view.LoadMoreAdapter

import `in`.srain.cube.views.ptr.PtrFrameLayout

/**
 * 景点讲解：附近（有定位时）或按关键字搜索景点，点击进入景点页 LiveScenicSpotActivity
 */
class SearchLiveScenicSpotActivity : BaseActivity() {

    private val scenicSpotAdapter = ScenicSpotAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    /**
     * Offset of the next request: 0 for a first page, otherwise the number of spots already shown.
     */
    private var currentIndex = 0
    /**
     * While true, scrolling to the bottom requests nothing.
     */
    private var fetchOver = false
    /**
     * Empty means no keyword filter; only the search action changes it, and refresh keeps it.
     */
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_live_scenic_spot_activity)
        layTitle?.title("景点讲解")

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        // The spot list comes first, and the load-more footer follows it.
        vRecycler.initialAdapter(listOf(scenicSpotAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts where the list ends; for example, with 20 spots shown the
                // request starts at 20.
                currentIndex = scenicSpotAdapter.itemCount
                requestScenicSpotList()
            }
        })
        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable {
            currentIndex = 0
            requestScenicSpotList()
        }, vRecycler)

        val vSearchInput = findViewById<EditText>(R.id.vSearchInput)
        vSearchInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                v.hideSoftKeyboard()
                // Trimmed, so input made only of spaces clears the filter.
                keyword = v.text.toString().trim()
                currentIndex = 0
                requestScenicSpotList()
                // Returning true consumes the action.
                true
            } else false
        }

        // The first page on open uses no keyword.
        requestScenicSpotList()
    }

    private fun requestScenicSpotList() {
        // The last known location, when there is one, sorts the spots by distance.
        val lastLatLng = AMapLocationManager.lastLatLng()
        // Without a known location, latitude and longitude are both sent as empty strings.
        val lat = if (lastLatLng.isEmpty()) "" else "${lastLatLng.latitude}"
        val lng = if (lastLatLng.isEmpty()) "" else "${lastLatLng.longitude}"
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured now, so the response is compared with the index it asked for and not with
        // currentIndex when it arrives.
        val requestIndex = currentIndex
        requester().homeLiveScenicSpotList(requestIndex, Candy.FETCH_SIZE, AMapLocationManager.lastCity(), keyword, "", lat, lng)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveSupplierScenicSpotInfo, LiveSupplierScenicSpotInfo>() {
                    override fun onSuccess(o: LiveSupplierScenicSpotInfo) {
                        // A first page is always applied; a later page is kept only if the list
                        // still ends where that page starts, so a page requested at 20 is dropped
                        // if a refresh has shrunk the list to 10.
                        if (requestIndex != 0 && requestIndex != scenicSpotAdapter.itemCount) return
                        val list = o.supplierSightsList
                        // A first page replaces the list, and any other page is appended.
                        scenicSpotAdapter.append(list, requestIndex == 0)
                        findViewById<View>(R.id.layEmpty).visibility = if (scenicSpotAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer decides from the total count and this page's size whether
                        // more pages remain.
                        fetchOver = loadMoreAdapter.hideRefreshing(scenicSpotAdapter.itemCount, list.size)
                    }
                }.ui(ReqUi().pull(findViewById(R.id.layRefresh))))
    }

    class ScenicSpotAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        private val dataList = ArrayList<LiveSupplierScenicSpotInfo>()

        /**
         * With reset, the list is replaced and fully redrawn; otherwise only the new range is
         * announced, so 20 items plus 10 new give a range starting at 20 with a count of 10.
         */
        fun append(sourceList: List<LiveSupplierScenicSpotInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_live_scenic_spot_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            /**
             * Reassigned on every bind, so the click listener set once in init opens the spot
             * bound last.
             */
            private lateinit var scenicSpot: LiveSupplierScenicSpotInfo

            init {
                itemView.setOnClickListener {
                    // The spot is passed to the next screen as JSON in the "liveScenicSpotInfo"
                    // extra.
                    itemView.startActivity(LiveScenicSpotActivity::class.java, mapOf("liveScenicSpotInfo" to toJson(scenicSpot)))
                }
            }

            fun refresh(scenicSpot: LiveSupplierScenicSpotInfo) {
                this.scenicSpot = scenicSpot
                scenicSpot.sightImage.asImageInto(vCover)
                // The title falls back from sightName to name to an empty string.
                vTitle.text = scenicSpot.sightName ?: scenicSpot.name ?: ""
                // A missing city leaves the text starting with " · ".
                vInfo.text = "${scenicSpot.cityName ?: ""} · ${scenicSpot.speechCount}场讲解 · ${scenicSpot.listeningCount}人收听"
            }
        }
    }
}
