/*
 * Shows the trip of one live group as a numbered list of scenic spots. The group arrives as JSON
 * in the "liveGroupInfo" extra, and its groupId drives the trip request. The same request runs on
 * create and on pull-to-refresh, and each success replaces the whole list. Each row shows a cover
 * taken from the spot's image field, a numbered title with an optional city prefix, and a status
 * label. Tapping a row opens the detail screen for that spot.
 */
package com.garbelor.tourist.business.live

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
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveScenicSpotLiveInfo
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.load
import com.garbelor.tourist.startActivity
import kotlinx.android.synthetic.main.live_group_trip_list_activity.*

/**
 * The scenic spots of a live group's trip (extra "liveGroupInfo", JSON). A spot opens
 * LiveGroupTripDetailActivity.
 */
class LiveGroupTripListActivity : BaseActivity() {

    // Set in onCreate before the first request, which reads groupId from it.
    private lateinit var liveGroupInfo: LiveGroupInfo
    private val tripAdapter = TripAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_trip_list_activity)
        layTitle?.title("行程")

        // Must be parsed before requestLiveGroupTripList runs, because the request is built from
        // its groupId.
        liveGroupInfo = fromJson(intent.getStringExtra("liveGroupInfo"), LiveGroupInfo::class.java)

        vRecycler.initialAdapter(listOf(tripAdapter))
        // Pull-to-refresh repeats the full request rather than loading more.
        layRefresh.initialPullEvent(Runnable { requestLiveGroupTripList() }, vRecycler)

        requestLiveGroupTripList()
    }

    private fun requestLiveGroupTripList() {
        // groupId is sent in its string form through the template.
        requester().liveGroupTripList("${liveGroupInfo.groupId}")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveScenicSpotLiveInfo, LiveScenicSpotLiveInfo>() {
                    override fun onSuccess(o: LiveScenicSpotLiveInfo) {
                        // Each success replaces the whole list, and the empty view is shown only
                        // when no spots came back.
                        tripAdapter.set(o.liveInfoList)
                        layEmpty.visibility = if (tripAdapter.itemCount < 1) View.VISIBLE else View.GONE
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // A DelegateAdapter piece that lays its rows out in a plain vertical list.
    class TripAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<LiveScenicSpotLiveInfo>()

        fun set(list: List<LiveScenicSpotLiveInfo>) {
            dataList.clear()
            dataList.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_group_trip_list_content, parent, false))
        }

        /**
         * The cast holds because onCreateViewHolder creates only this ViewHolder type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vStatus = itemView.findViewById<TextView>(R.id.vStatus)
            /**
             * Reassigned on every bind, so the click listener set once in init always opens the
             * spot bound last.
             */
            private lateinit var info: LiveScenicSpotLiveInfo

            init {
                itemView.setOnClickListener {
                    // The detail screen reads both extras as Int.
                    itemView.context.startActivity(android.content.Intent(itemView.context, LiveGroupTripDetailActivity::class.java)
                            .putExtra("sightId", info.sightId)
                            .putExtra("isCustomizeSight", info.isCustomizeSight))
                }
            }

            fun refresh(liveInfo: LiveScenicSpotLiveInfo, position: Int) {
                // Stored first so that a tap on this recycled row opens the new spot.
                info = liveInfo
                val sight = liveInfo.sightObj
                val image = sight?.sightImage
                // sightImage is one URL or a JSON list of URLs, of which the first is shown.
                val cover = when {
                    // With no image the placeholder cover is shown.
                    image.isNullOrEmpty() -> null
                    // A value starting with "http" is taken as a single URL.
                    image!!.startsWith("http") -> image
                    else -> try {
                        // Any other value is parsed as a JSON list; an empty list or a failed
                        // parse gives null, and the placeholder is shown.
                        fromJson<List<String>>(image, object : TypeToken<List<String>>() {}.type).firstOrNull()
                    } catch (e: Exception) {
                        null
                    }
                }
                // The placeholder is used whenever no cover URL could be found.
                if (cover == null) vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                else vCover.load(cover, centerCrop())
                // Numbered from 1 by position; for example, position 0 with city "A" and spot "B"
                // gives "1. [A] B", and without a city it gives "1. B".
                vTitle.text = "${position + 1}. " + if (sight?.cityName.isNullOrEmpty()) "${sight?.sightName}" else "[${sight?.cityName}] ${sight?.sightName}"
                // status 2 is the spot being explained now (as in the live room).
                vStatus.text = if (liveInfo.status == 2) "讲解中" else ""
            }
        }
    }
}
