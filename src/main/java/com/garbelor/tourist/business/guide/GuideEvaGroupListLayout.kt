/*
 * A FrameLayout that lists a guide's evaluations in a paged RecyclerView. The list is built from
 * four delegate adapters: a header with tab and star filters, the evaluation rows, an empty
 * placeholder and a load-more footer. requestEvaluationList fetches one page from currentIndex
 * using the filter fields type, isContent and selectFrom. Header clicks change those fields and
 * reload from 0, while reaching the bottom moves currentIndex to the loaded row count and fetches
 * the next page. Scroll and filter triggers load nothing until an outside call to
 * requestEvaluationList has set the guide id.
 */
package com.garbelor.tourist.business.guide

import android.content.Context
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
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.load
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.EvaluationStarInfo
import com.garbelor.tourist.business.live.ScoreView4
import com.garbelor.tourist.view.EmptyAdapter
import com.garbelor.tourist.view.LoadMoreAdapter
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class GuideEvaGroupListLayout(context: Context): FrameLayout(context), GuideInfoPageLayout.ScrollableViewProvider {
    // Guide whose evaluations are shown; null until the first requestEvaluationList call, and
    // while null the scroll and filter handlers skip loading.
    private var mGuideId: Long? = null

    private val guideEvaluationTipAdapter = GuideEvaluationTipAdapter()
    private val evaluationAdapter = GuideEvaluationGroupAdapter()
    private val emptyAdapter = EmptyAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset of the next page to request; 0 marks a fresh load whose reply replaces the list
    // instead of appending to it.
    private var currentIndex = 0
    // Holds what loadMoreAdapter.hideRefreshing returned after the last applied page; while true,
    // reaching the bottom starts no request.
    private var fetchOver = false

    // Star filter chips for the header, shared and mutable: the chip click handler flips their
    // selected flags in place, so the choice survives header rebinds.
    private val item = listOf(
            EvaluationStarInfo("全部", 0, 1, true),
            EvaluationStarInfo("五星", 0, 2, false),
            EvaluationStarInfo("四星", 0, 3, false),
            EvaluationStarInfo("三星", 0, 4, false),
            EvaluationStarInfo("二星", 0, 5, false),
            EvaluationStarInfo("一星", 0, 6, false),
            EvaluationStarInfo("带评论", 0, 7, false)
    )

    init {
        // Inflating refresh_list_layout into this view provides vRecycler, which the synthetic
        // import resolves.
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)

        // Adapter order fixes the vertical order: header, rows, empty placeholder, then footer.
        vRecycler.initialAdapter(listOf(guideEvaluationTipAdapter, evaluationAdapter, emptyAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already shown, e.g. 20 loaded rows means a
                // request from index 20.
                currentIndex = evaluationAdapter.itemCount
                // Passes only the id, so reInitial stays false and the offset set just above is
                // kept.
                mGuideId?.also(::requestEvaluationList)
            }
        })
    }

    // Filter state sent with every request: type is the star count or empty for all, isContent is
    // "1" for commented-only, and selectFrom is 1 or 3 from the header tabs.
    private var type = ""
    private var isContent = ""
    private var selectFrom = 1
    // Loads one page for guideId starting at currentIndex with the current filters; reInitial
    // restarts at 0 so the reply replaces the list rather than appending to it.
    fun requestEvaluationList(guideId: Long, reInitial: Boolean = false) {
        if (reInitial) currentIndex = 0
        mGuideId = guideId
        loadMoreAdapter.displayRefreshing(currentIndex == 0)

        // Captured so the callback checks the offset this request was sent for, even if
        // currentIndex changes before the reply arrives.
        val requestIndex = currentIndex
        // The fixed list "1", "3", "4" is serialized to JSON and sent every time; filter values go
        // as strings, with an empty string for an unused filter.
        requester().guideInfoEvaGroupList(requestIndex, Candy.FETCH_SIZE, toJson(listOf("1", "3", "4")), "$mGuideId",
                "$type",
                "$isContent",
                "$selectFrom")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                    override fun onSuccess(o: EvaluationInfo) {
                        // Drops stale replies: a later page is applied only if the list still
                        // holds exactly requestIndex rows. For example, a page requested at 20
                        // that arrives after a filter reset left 10 rows is ignored. First-page
                        // replies are always applied.
                        if (requestIndex != 0 && requestIndex != evaluationAdapter.itemCount) return
                        evaluationAdapter.append(o.evaluation, requestIndex == 0)
                        // The placeholder shows only when no rows are left after this reply.
                        emptyAdapter.contentVisibility(if (evaluationAdapter.itemCount == 0) View.VISIBLE else
                            View.GONE, 0, 0xFFF0EFF5.toInt())
                        // The footer gets the total row count and this page's size, and its result
                        // decides whether further bottom scrolls fetch.
                        fetchOver = loadMoreAdapter.hideRefreshing(evaluationAdapter.itemCount, o.evaluation.size)
                    }
                })
    }

    // Returns the RecyclerView as the scrollable child that
    // GuideInfoPageLayout.ScrollableViewProvider asks for.
    override fun getScrollableView(): View = vRecycler

    // Inner class so its holder can read and write the outer filter fields and call
    // requestEvaluationList.
    internal inner class GuideEvaluationTipAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_evaluation_group_list_head, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            // Each bind redraws the tabs and chips from the outer filter state.
            viewHolder.refresh()
        }

        override fun getItemCount(): Int {
            // The header is always exactly one row.
            return 1
        }

        internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vMenu1: TextView
            private val vMenu2: TextView
            private val layStar: TagFlowLayout

            init {
                vMenu1 = itemView.findViewById(R.id.vMenu1)
                vMenu2 = itemView.findViewById(R.id.vMenu2)
                layStar = itemView.findViewById(R.id.layStar)
                // The first tab sets selectFrom 1 and the second sets 3; both reload from index 0
                // and keep the current star and content filters.
                vMenu1.setOnClickListener {
                    selectFrom = 1;
                    refresh();
                    mGuideId?.also { requestEvaluationList(it, true) }
                }
                vMenu2.setOnClickListener {
                    selectFrom = 3;
                    refresh();
                    mGuideId?.also { requestEvaluationList(it, true) }
                }
            }

            /**
             * Highlights the tab that matches selectFrom; any other value leaves the tab styling
             * unchanged. It then rebuilds the chips.
             */
            fun refresh() {
                if (selectFrom == 1){
                    vMenu1.setTextColor(0xFF000000.toInt())
                    vMenu1.setBackgroundResource(R.drawable.guide_evaluation_group_head_tourist_selected)
                    vMenu2.setTextColor(0xFF999999.toInt())
                    vMenu2.setBackgroundResource(R.drawable.guide_evaluation_group_head_ta_normal)
                }else if(selectFrom == 3){
                    vMenu1.setTextColor(0xFF999999.toInt())
                    vMenu1.setBackgroundResource(R.drawable.guide_evaluation_group_head_tourist_normal)
                    vMenu2.setTextColor(0xFF000000.toInt())
                    vMenu2.setBackgroundResource(R.drawable.guide_evaluation_group_head_ta_selected)
                }
                resetStar()
            }

            /**
             * Assigns a new TagAdapter over item on each call, so the chips are redrawn from the
             * current selected flags.
             */
            fun resetStar() {
                layStar.adapter = object : TagAdapter<EvaluationStarInfo>(item) {
                    val padding = convertDpToPx(6f)
                    val minWidth = convertDpToPx(45f)
                    val minHeight = convertDpToPx(18f)

                    override fun getView(parent: FlowLayout, position: Int, s: EvaluationStarInfo): View? {
                        // Inflated without a parent, so layout params are set explicitly on the
                        // next line.
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
                        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        val vText = view.findViewById<TextView>(R.id.vText)
                        vText.textSize = 12f
                        vText.text = s.name
                        vText.setTextColor(0xFFFFA100.toInt())
                        vText.setPadding(padding, 0, padding, 0)
                        vText.minWidth = minWidth
                        vText.minHeight = minHeight
                        vText.gravity = Gravity.CENTER
                        if (s.selected) {
                            vText.setTextColor(0xFFFFA100.toInt())
                            vText.setBackgroundResource(R.drawable.b_yellow_ffd100_stroke_shape)
                        } else {
                            vText.setTextColor(0xFF999999.toInt())
                            vText.setBackgroundResource(R.drawable.b_gray_dcdcdc_stroke_shape)
                        }
                        vText.setOnClickListener {
                            // Clicking the chip that is already selected keeps the selection but
                            // still reloads.
                            if (!s.selected) {
                                for (it in item) {
                                    it.selected = false
                                }
                                s.selected = true
                            }
                            // Rebuilds the chips so the new selection is drawn.
                            resetStar()

                            // Ids 2 to 6 map to type "5" down to "1", so the star count is 7 minus
                            // the id; for example "四星" has id 3 and gives type "4". Id 7 clears
                            // type and sets isContent "1", and id 1 clears both.
                            when(s.id) {
                                1->{
                                    type = ""
                                    isContent = ""
                                }
                                2->{
                                    type = "5"
                                    isContent = ""
                                }
                                3->{
                                    type = "4"
                                    isContent = ""
                                }
                                4->{
                                    type = "3"
                                    isContent = ""
                                }
                                5->{
                                    type = "2"
                                    isContent = ""
                                }
                                6->{
                                    type = "1"
                                    isContent = ""
                                }
                                7->{
                                    type = ""
                                    isContent = "1"
                                }
                            }

                            // Reloads from index 0 with the new filters; selectFrom is left as it
                            // was.
                            mGuideId?.also { requestEvaluationList(it, true) }
                        }
                        return view
                    }
                }
            }
        }
    }

    // Not inner, so it uses no outer state; rows live in dataList.
    internal class GuideEvaluationGroupAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList = arrayListOf<EvaluationInfo>()

        /**
         * With reset, the list is replaced and a full change is announced. Otherwise rows are
         * appended and only the new range is announced, e.g. 20 rows plus 10 gives an insert at 20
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

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_evaluation_group_list_content, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            viewHolder.refresh(dataList[position])
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar: ImageView
            private val vDisplayName: TextView
            private val vTime: TextView
            private val vGroupName: TextView
            private val layScore: ScoreView4
            private val layScore2: ScoreView4
            private val layTag: TagFlowLayout
            private val vInfo: TextView
            /**
             * Row bound most recently; refresh sets it before resetTag reads it.
             */
            private lateinit var ei: EvaluationInfo

            init {
                vAvatar = itemView.findViewById(R.id.vAvatar)
                vDisplayName = itemView.findViewById(R.id.vDisplayName)
                vTime = itemView.findViewById(R.id.vTime)
                vGroupName = itemView.findViewById(R.id.vGroupName)
                layScore = itemView.findViewById(R.id.layScore)
                layScore2 = itemView.findViewById(R.id.layScore2)
                layTag = itemView.findViewById(R.id.layTag)
                vInfo = itemView.findViewById(R.id.vInfo)

            }

            fun refresh(evaluationInfo: EvaluationInfo) {
                this.ei = evaluationInfo

                val ui = evaluationInfo.userObj

                // Avatar and name are written only when userObj is present.
                ui?.also {

                    vAvatar.load(ui.icon, ui.circleCrop())
                    vDisplayName.text = ui.nickName
                }

                vTime.text = "${evaluationInfo.evaTime.secondsDayTimeInfo()}"

                // The group label's text and visibility change only when groupObj is present; an
                // empty name hides it.
                evaluationInfo.groupObj?.also {
                    if (!it.groupName.isNullOrEmpty()) {
                        vGroupName.text = it.groupName
                        vGroupName.visibility = View.VISIBLE
                    } else {
                        vGroupName.visibility = View.GONE
                    }
                }

                // Missing scores are shown as 0.
                layScore.set(evaluationInfo.abilityScore ?: 0f)
                layScore2.set(evaluationInfo.serverScore ?: 0f)

                // init tag
                resetTag()

                // The content text is hidden when it is null or empty.
                if (!evaluationInfo.evaContent.isNullOrEmpty()){
                    vInfo.text = evaluationInfo.evaContent
                    vInfo.visibility = View.VISIBLE
                }else{
                    vInfo.visibility = View.GONE
                }

            }

            /**
             * Collects the non-null, non-empty labels from ei.evaLabel; with none, layTag gets an
             * empty adapter and shows no tags.
             */
            private fun resetTag() {
                val tagList: MutableList<String> = arrayListOf()
                ei.evaLabel?.also {
                    for (label in it) {
                        label.label?.apply {
                            if (isNotEmpty()) tagList.add(this)
                        }
                    }
                }

                layTag.adapter = object : TagAdapter<String>(tagList) {
                    val padding = convertDpToPx(3f)
                    val minWidth = convertDpToPx(50f)
                    val minHeight = convertDpToPx(15f)

                    override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                        // Same parentless inflate as the star chips, so layout params are set
                        // explicitly.
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
                        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        val vText = view.findViewById<TextView>(R.id.vText)
                        vText.textSize = 12f
                        vText.text = s
                        vText.setPadding(padding, 0, padding, 0)
                        vText.minWidth = minWidth
                        vText.minHeight = minHeight
                        vText.gravity = Gravity.CENTER
                        vText.setTextColor(0xFF09AABC.toInt())
                        vText.setBackgroundResource(R.drawable.b_blue_09aabc_stroke_2_round_shape)
                        return view
                    }
                }
            }

        }
    }
}
