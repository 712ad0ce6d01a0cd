/*
 * Shows a paged list of evaluations for one sight, described by a LiveSpeechInfo passed as JSON in
 * the intent. A VLayout recycler stacks three delegate adapters: one header row with cover,
 * location, counts, average score and filter chips; the evaluation rows; and a load-more footer.
 * Every load goes through requestGuideInfoEvaScenicSpotList, which reads the shared fields
 * currentIndex, fetchOver, type and isContent. Scrolling to the bottom, pull-to-refresh and
 * tapping a filter chip each set those fields before calling it. liveSpeechInfo must be parsed in
 * onCreate before the adapters bind or the first request runs, because both read it.
 */
package com.garbelor.tourist.business.guide

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Gravity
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
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.EvaluationStarInfo
import com.garbelor.tourist.api.resp.LiveSpeechInfo
import com.garbelor.tourist.business.live.ScoreView4
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.load
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.setDrawableRight
import com.garbelor.tourist.view.LoadMoreAdapter
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.guide_eva_scenic_spot_list_activity.*

class GuideEvaScenicSpotListActivity : BaseActivity() {
    private val guideEvaScenicSpotHeadAdapter = GuideEvaScenicSpotHeadAdapter()
    private val guideEvaScenicSpotAdapter = GuideEvaScenicSpotAdapter()
    // Assigned in onCreate before the adapters are attached, so the header bind and every request
    // can read it.
    private lateinit var liveSpeechInfo: LiveSpeechInfo

    // Footer row; the value returned by its hideRefreshing decides fetchOver after each page.
    val loadMoreAdapter = LoadMoreAdapter()

    // Offset sent with the next request: 0 means a fresh load that replaces the rows, any other
    // value equals the number of rows already held.
    var currentIndex = 0
    // Becomes true when hideRefreshing reports the last page, and then blocks scroll-triggered
    // loads until a refresh or a filter change sets it back to false.
    var fetchOver = false

    // Filter chips shown in the header; the chip with id 1 starts selected, and a click clears all
    // flags and sets only the tapped one, so one chip is selected at a time.
    private val item = listOf(
            EvaluationStarInfo("全部",0,1,true),
            EvaluationStarInfo("五星",0,2,false),
            EvaluationStarInfo("四星",0,3,false),
            EvaluationStarInfo("三星",0,4,false),
            EvaluationStarInfo("二星",0,5,false),
            EvaluationStarInfo("一星",0,6,false),
            EvaluationStarInfo("带评论",0,7,false)
    )
    // Filter values sent as strings with each request; an empty string means that filter is not
    // applied. Only the chip click handler changes them.
    private var type = ""
    private var isContent = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_eva_scenic_spot_list_activity)
        liveSpeechInfo = fromJson(intent.getStringExtra("liveSpeechInfo"), LiveSpeechInfo::class.java)
        // The list order fixes the screen order: header first, then evaluation rows, then the
        // footer.
        vRecycler.initialAdapter(listOf(guideEvaScenicSpotHeadAdapter, guideEvaScenicSpotAdapter, loadMoreAdapter))
        // set() only notifies, which makes the single header row bind with the freshly parsed
        // liveSpeechInfo.
        guideEvaScenicSpotHeadAdapter.set()
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already held; for example, with 20 rows the
                // request asks from index 20.
                currentIndex = guideEvaScenicSpotAdapter.itemCount
                requestGuideInfoEvaScenicSpotList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            // Pull-to-refresh restarts paging from offset 0 with the current filters still
            // applied.
            currentIndex = 0
            fetchOver = false
            requestGuideInfoEvaScenicSpotList()
        }, vRecycler as View)
        // First load, unfiltered because type and isContent start empty.
        requestGuideInfoEvaScenicSpotList()
    }

    private fun requestGuideInfoEvaScenicSpotList() {
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // The offset is captured here so the callback checks the offset it asked for, not
        // currentIndex, which a later scroll, refresh or filter tap may change while this request
        // is in flight.
        val requestIndex = currentIndex
        requester(this).guideInfoEvaScenicSpotList(requestIndex, Candy.FETCH_SIZE
                ,"${liveSpeechInfo.sightId}"
                ,"${liveSpeechInfo.isCustomizeSight}"
                ,"${liveSpeechInfo.groupOwner}"
                ,"$type"
                ,"$isContent").requestSchedulers().attach(this).subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
            override fun onSuccess(t: EvaluationInfo) {
                // Drops replies that no longer fit: a non-zero offset is applied only while the
                // row count still equals it. For example, a page requested at 20 that returns
                // after a filter change has reloaded 10 rows gives 20 != 10 and is ignored.
                // Replies at offset 0 are always applied.
                if (requestIndex != 0 && requestIndex != guideEvaScenicSpotAdapter.itemCount) return
                // An offset-0 reply replaces the rows; any other reply appends.
                guideEvaScenicSpotAdapter.append(t.evaluation, requestIndex == 0)
                // The empty view shows only when no rows are held after this reply.
                layEmpty.setVisibility(if (guideEvaScenicSpotAdapter.itemCount < 1) View.VISIBLE else View.GONE)
                // hideRefreshing is given the total rows and the size of this page, and its result
                // stops further loads.
                fetchOver = loadMoreAdapter.hideRefreshing(guideEvaScenicSpotAdapter.itemCount, t.evaluation.size)
            }
        }.ui(ReqUi().pull(layRefresh)))
    }

    // Nested rather than inner, so it holds no reference to the activity and owns its rows in
    // dataList.
    class GuideEvaScenicSpotAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList = mutableListOf<EvaluationInfo>()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        /**
         * reset clears, refills and redraws everything; otherwise rows are added and only the new
         * range is notified. For example, 20 held plus 10 new gives an insertion at position 20
         * with count 10.
         */
        fun append(sourceList: List<EvaluationInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_eva_scenic_spot_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        /**
         * This count is what the scroll listener uses as the next offset and what onSuccess
         * compares against the request offset.
         */
        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vGroupName = itemView.findViewById<TextView>(R.id.vGroupName)
            private val layScore = itemView.findViewById<ScoreView4>(R.id.layScore)
            private val layTag = itemView.findViewById<TagFlowLayout>(R.id.layTag)
            private val vInfo = itemView.findViewById<TextView>(R.id.vInfo)

            private lateinit var ei : EvaluationInfo

            /**
             * Binds one evaluation; the avatar and name are written only when userObj is non-null.
             */
            fun refresh(aa: EvaluationInfo) {
                ei = aa
                ei.userObj?.let {
                    vAvatar.load(it.icon, it.circleCrop())
                    vDisplayName.text = Candy.simpleText(it.nickName, 12)
                }
                // liveUserType 1 and 2 select different badge images; any other value clears the
                // badge so a reused row does not keep one from its previous item.
                when (ei.liveUserType) {
                    1 -> vDisplayName.setDrawableRight(R.mipmap.live_group_tip2)
                    2 -> vDisplayName.setDrawableRight(R.mipmap.live_tourist_tip2)
                    else -> vDisplayName.setDrawableRight(null)
                }
                vTime.text = "${ei.evaTime.secondsDayTimeInfo()}"
                val groupObj = ei.groupObj
                // The group line is hidden when there is no group object or its name is null or
                // empty.
                if (groupObj != null) {
                    if (groupObj.groupName.isNullOrEmpty()) vGroupName.visibility = View.GONE
                    else {
                        vGroupName.text = groupObj.groupName
                        vGroupName.visibility = View.VISIBLE
                    }
                } else {
                    vGroupName.visibility = View.GONE
                }
                // The per-row score comes from evaScore, and the tags are rebuilt before the text
                // below them is set.
                layScore.set(ei.evaScore)

                resetTag()
                // The comment text is hidden when it is null or empty, instead of showing a blank
                // line.
                if (ei.evaContent.isNullOrEmpty()) vInfo.visibility = View.GONE
                else {
                    vInfo.text = ei.evaContent
                    vInfo.visibility = View.VISIBLE
                }
            }

            /**
             * Collects non-empty label strings, skipping null or empty ones, and installs a new
             * TagAdapter each bind so a reused row shows only this evaluation's tags.
             */
            private fun resetTag() {
                val sl = mutableListOf<String>()
                val labels = ei.evaLabel
                if (labels != null && labels.isNotEmpty()) {
                    labels.forEach {
                        val s = it.label
                        if (!s.isNullOrEmpty()) sl.add(s!!)
                    }
                }
                layTag.adapter = object : TagAdapter<String>(sl) {
                    // dp sizes are converted once per adapter and shared by every tag view it
                    // creates.
                    val padding = convertDpToPx(3f)
                    val minWidth = convertDpToPx(50f)
                    val minHeight = convertDpToPx(15f)

                    override fun getView(parent: FlowLayout, position: Int, s: String): View {
                        // Inflated without a parent, so layout params are set explicitly on the
                        // next line.
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
                        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        val vText = view.findViewById<TextView>(R.id.vText)
                        vText.textSize = 12f
                        vText.text = s
                        vText.setPadding(padding, 0, padding, 0)
                        vText.minWidth = minWidth
                        vText.minHeight = minHeight
                        vText.gravity = Gravity.CENTER
                        vText.setTextColor(0xff09aabc.toInt())
                        vText.setBackgroundResource(R.drawable.b_blue_09aabc_stroke_2_round_shape)
                        return view
                    }
                }
            }
        }
    }

    // Inner so that its rows can read liveSpeechInfo and item, change type and isContent, and
    // start a new request.
    inner class GuideEvaScenicSpotHeadAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        fun set() {
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_eva_scenic_spot_list_head, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * Always exactly one header row, whatever the list holds.
         */
        override fun getItemCount(): Int {
            return 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            val vLocation = itemView.findViewById<TextView>(R.id.vLocation)
            val vInfo = itemView.findViewById<TextView>(R.id.vInfo)
            val vAvg = itemView.findViewById<ScoreView4>(R.id.vAvg)
            val vAvgText = itemView.findViewById<TextView>(R.id.vAvgText)
            private val layStar = itemView.findViewById<TagFlowLayout>(R.id.layStar)
            fun refresh() {
                val info = liveSpeechInfo
                val sightImage = info.sightObj?.sightImage
                // Any exception in this block, such as malformed JSON, shows the placeholder
                // cover; a parsed list that is empty leaves the cover as it was.
                if (!sightImage.isNullOrEmpty()) {
                    try {
                        val img = info.sightObj?.sightImage!!

                        // sightImage is either a direct URL or a JSON list of image URLs
                        if(img.startsWith("http")){
                            vCover.load(img, info.centerCrop())
                        }else {
                            val p: List<String> = info.fromJson(img, object : TypeToken<List<String>>() {}.type)
                            if (p.isNotEmpty()) {
                                vCover.load(p[0])
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                    }
                } else {
                    vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                }
                // Without a city name only the sight name shows; otherwise the city is prefixed in
                // brackets, as in "[city] sight".
                if (info.sightObj?.cityName.isNullOrEmpty()) vLocation.text = info.sightObj?.sightName
                else vLocation.text = "[${info.sightObj?.cityName}] ${info.sightObj?.sightName}"
                val spKey = info.speechCount
                val aeKey = info.audienceCount
                // The counts line is hidden only when both values are null or empty; otherwise
                // both are printed on two lines.
                if (spKey.isNullOrEmpty() && aeKey.isNullOrEmpty()) {
                    vInfo.visibility = View.GONE
                } else {
                    vInfo.visibility = View.VISIBLE
                    vInfo.text = "已讲场次 ${info.speechCount}\n累计听众 ${info.audienceCount}"
                }
                // The score view gets 0 when evaScore is null, while the text shows the raw value.
                vAvg.set(info.evaScore?:0f)
                vAvgText.text = "${info.evaScore}"
                resetStar()
            }
            /**
             * Rebuilds the chip adapter from item every time, which is how a selection change gets
             * redrawn.
             */
            fun resetStar(){
                layStar.adapter = object : TagAdapter<EvaluationStarInfo>(item) {
                    val padding = convertDpToPx(6f)
                    val minWidth = convertDpToPx(45f)
                    val minHeight = convertDpToPx(18f)

                    override fun getView(parent: FlowLayout, position: Int, s: EvaluationStarInfo): View {
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
                        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        val vText = view.findViewById<TextView>(R.id.vText)
                        vText.textSize = 12f
                        vText.text = s.name
                        vText.setTextColor(0xFFFFA100.toInt())
                        vText.setPadding(padding, 0, padding, 0)
                        vText.minWidth = minWidth
                        vText.minHeight = minHeight
                        vText.gravity = Gravity.CENTER
                        // Only the selected chip gets the highlighted text color and border; all
                        // others are drawn gray.
                        if (s.selected) {
                            vText.setTextColor(0xFFFFA100.toInt())
                            vText.setBackgroundResource(R.drawable.b_yellow_ffd100_stroke_shape)
                        } else {
                            vText.setTextColor(0xFF999999.toInt())
                            vText.setBackgroundResource(R.drawable.b_gray_dcdcdc_stroke_shape)
                        }
                        // Clears every chip, marks the tapped one, redraws the chips, maps the
                        // chip id to filter values, then reloads from the start.
                        vText.setOnClickListener {
                            if(!s.selected){
                                item.forEach{
                                    it.selected = false
                                }
                                s.selected = true
                            }
                            resetStar()
                            // Ids 2 to 6 send type "5" down to "1", id 7 sends only isContent "1",
                            // and id 1 clears both. For example, the chip with id 3 gives type "4"
                            // and isContent "".
                            when(s.id){
                                1 -> {
                                    type = ""
                                    isContent = ""
                                }
                                2 -> {
                                    type = "5"
                                    isContent = ""
                                }
                                3 -> {
                                    type = "4"
                                    isContent = ""
                                }
                                4 -> {
                                    type = "3"
                                    isContent = ""
                                }
                                5 -> {
                                    type = "2"
                                    isContent = ""
                                }
                                6 -> {
                                    type = "1"
                                    isContent = ""
                                }
                                7 -> {
                                    type = ""
                                    isContent = "1"
                                }
                            }
                            // Resetting paging makes the reply replace the rows rather than append
                            // to rows loaded under the old filter.
                            currentIndex = 0
                            fetchOver = false
                            requestGuideInfoEvaScenicSpotList()
                        }
                        return view
                    }

                }
            }
        }
    }
}
