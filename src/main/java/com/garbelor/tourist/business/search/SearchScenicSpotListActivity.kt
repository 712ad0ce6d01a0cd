/*
 * Lets the user pick sights in one city. The city, an action tag and the multi flag come in as
 * intent extras, and the sights are fetched by the city's id into ScenicSpotListAdapter. In single
 * mode a click goes straight to the selection listener. In multi mode clicks toggle selectedList,
 * which the submit button passes to setResultAndFinish. That method strips pictures and returns
 * the action with the picked sights as JSON.
 */
package com.garbelor.tourist.business.search

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.toJson

/**
 * 城市内的景点列表：单选直接返回；多选时勾选后提交。也可输入自定义地点。
 * 返回 action，以及 scenicSpot（单选，JSON）或 scenicSpots（多选，JSON 列表）。
 */
class SearchScenicSpotListActivity : BaseActivity() {

    /**
     * Parsed from the belongCity extra. A missing extra parses an empty JSON object, and the title
     * then falls back to 选择景点 when the name is null.
     */
    lateinit var belongCity: CityInfo
    /**
     * Returned unchanged with the result, so the caller can tell which request it answers.
     */
    private var action = ""
    lateinit var scenicSpotListAdapter: ScenicSpotListAdapter
    lateinit var vInput: TextView
    lateinit var vSubmit: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_scenic_spot_list_activity)

        belongCity = fromJson(intent.getStringExtra("belongCity") ?: "{}", CityInfo::class.java)
        action = intent.getStringExtra("action") ?: ""
        // Only the text "true", in any case, turns multi mode on. A missing extra or any other
        // text means single mode.
        val multi = intent.getStringExtra("multi")?.toBoolean() ?: false
        layTitle?.title(belongCity.name ?: "选择景点")

        vInput = findViewById(R.id.vInput)
        vSubmit = findViewById(R.id.vSubmit)
        vInput.setOnClickListener(CustomPlaceClickListener(this))
        // This handler reads scenicSpotListAdapter only when clicked, and the adapter is assigned
        // a few lines below, before any click can happen.
        vSubmit.setOnClickListener {
            // Each picked sight gets the city's name before it is returned. An empty selection
            // returns nothing, because setResultAndFinish returns early.
            scenicSpotListAdapter.selectedList.forEach { it.cityName = belongCity.name }
            // toList copies the selection, so the list passed on does not change if selectedList
            // does.
            setResultAndFinish(scenicSpotListAdapter.selectedList.toList())
        }

        scenicSpotListAdapter = ScenicSpotListAdapter(multi)
        scenicSpotListAdapter.listener = ScenicSpotSelectionListener(scenicSpotListAdapter, this)
        findViewById<RecyclerView>(R.id.vRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = scenicSpotListAdapter
        }

        // Requested last, after the adapter exists, because the reply fills it.
        requestScenicSpotList()
    }

    private fun requestScenicSpotList() {
        requester().queryScenicSpotListByCityId(belongCity.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {
                    override fun onSuccess(o: ScenicSpotInfo) {
                        // Replacing the list also clears any selection.
                        scenicSpotListAdapter.set(o.sightList)
                        findViewById<View>(R.id.layEmpty).visibility = if (o.sightList.isEmpty()) View.VISIBLE else View.GONE
                    }
                }.ui(ReqUi().loading(layTitle?.vLoadingT)))
    }

    /**
     * Returns the spots to the city picker: the first one as "scenicSpot" in single mode, the
     * whole list as "scenicSpots" in multi mode. Pictures are left out of the result.
     */
    fun setResultAndFinish(scenicSpots: List<ScenicSpotInfo>) {
        // An empty list returns nothing and the activity stays open.
        if (scenicSpots.isEmpty()) return
        scenicSpots.forEach {
            // The sight objects are changed in place, not copied.
            it.pics = null
            it.pictureUriList = null
        }
        // Single mode sends only the first sight; for example, of [A, B] only A is returned.
        if (scenicSpotListAdapter.multi) {
            setResultAndFinish(arrayOf("action", "scenicSpots"), arrayOf(action, toJson(scenicSpots)))
        } else {
            setResultAndFinish(arrayOf("action", "scenicSpot"), arrayOf(action, toJson(scenicSpots[0])))
        }
    }

    /**
     * 景点列表。多选时点击切换勾选，单选时点击即选中。
     */
    class ScenicSpotListAdapter(val multi: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var listener: OnCityOrScenicSpotInfoSelectedListener? = null
        /**
         * Holds the same objects as dataList. contains and remove use ScenicSpotInfo's equals.
         */
        val selectedList: MutableList<ScenicSpotInfo> = mutableListOf()
        private val dataList = ArrayList<ScenicSpotInfo>()

        fun set(sourceList: List<ScenicSpotInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            // The selection is reset with each new list, so no pick refers to a sight that is no
            // longer shown.
            selectedList.clear()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vName: TextView = itemView.findViewById(R.id.vName)
            private lateinit var scenicSpot: ScenicSpotInfo

            init {
                itemView.setOnClickListener {
                    // In multi mode the first click adds the sight and the next click removes it.
                    // The row is then rebound to redraw its mark.
                    if (multi) {
                        if (selectedList.contains(scenicSpot)) selectedList.remove(scenicSpot) else selectedList.add(scenicSpot)
                        notifyItemChanged(adapterPosition)
                    }
                    // The listener is called in both modes, after the toggle, so in multi mode it
                    // sees the updated selection.
                    listener?.onScenicSpotSelected(it, scenicSpot)
                }
            }

            fun refresh(scenicSpot: ScenicSpotInfo) {
                this.scenicSpot = scenicSpot
                val selected = selectedList.contains(scenicSpot)
                // A selected row shows a check mark before its name and the highlight colour;
                // other rows show the plain name in the normal colour.
                vName.text = if (selected) "✓ ${scenicSpot.name ?: ""}" else scenicSpot.name ?: ""
                vName.setTextColor(if (selected) 0xffffd100.toInt() else 0xff1f1f1f.toInt())
            }
        }
    }
}
