/*
 * Shows a paged list of trip-evaluation messages, each row opening the group's evaluation screen
 * when tapped. onCreate stacks the row adapter above a load-more footer inside one vlayout
 * DelegateAdapter, then wires pull-to-refresh and scroll-to-bottom callbacks. Both callbacks set
 * currentIndex and call requestQueryMsgEvaluationList, which fetches FETCH_COUNT entries from that
 * offset. The success handler replaces or appends rows, toggles the empty view and footer, and
 * marks the end of data. currentIndex and fetchOver are shared by the two callbacks and the
 * response handler.
 */
package com.garbelor.tourist.business.message

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.compatGetColor
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.MsgEvaInfo
import com.garbelor.tourist.business.group.GroupEvaluationsActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import jp.wasabeef.recyclerview.animators.FadeInAnimator

class MsgEvaluateListActivity : BaseActivity() {

    /**
     * Page size; it is also the threshold for showing the footer and for detecting the last page.
     */
    private val FETCH_COUNT = 10
    /**
     * Offset of the next request: 0 means a first load or refresh, otherwise it is the number of
     * rows already loaded.
     */
    private var currentIndex = 0
    /**
     * Set when a page comes back short; it blocks scroll-triggered loads until a pull-to-refresh
     * clears it.
     */
    private var fetchOver = false
    private var guideId: Long = 0

    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var msgEvaluateAdapter: MsgEvaluateAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_evaluate_list_activity)
        // The extra arrives as a string and is parsed, so a missing or non-numeric value throws
        // here.
        guideId = intent.getStringExtra("guideId").toLong()

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        virtualLayoutManager = VirtualLayoutManager(vRecycler.context)
        delegateAdapter = DelegateAdapter(virtualLayoutManager)
        vRecycler.itemAnimator = FadeInAnimator()
        vRecycler.layoutManager = virtualLayoutManager
        vRecycler.adapter = delegateAdapter

        msgEvaluateAdapter = MsgEvaluateAdapter()
        // Adapters render in the order they are added, so the rows stay above the load-more
        // footer.
        delegateAdapter.addAdapter(msgEvaluateAdapter)

        loadMoreAdapter = LoadMoreAdapter()
        delegateAdapter.addAdapter(loadMoreAdapter)
        delegateAdapter.notifyDataSetChanged()

        val layRefresh = findViewById<PtrFrameLayout>(R.id.layRefresh)
        PtrHeaderHelper.initDefault(layRefresh.context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                // A refresh restarts paging from the first page and re-enables loading more.
                currentIndex = 0
                fetchOver = false
                requestQueryMsgEvaluationList()
            }

            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                // Pulling down is allowed only when the RecyclerView is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, findViewById<RecyclerView>(R.id.vRecycler), header)
            }
        })

        ScrollHelper.init(findViewById(R.id.vRecycler), virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                if (!fetchOver) {
                    // The next page starts after the rows already shown; for example, with 20 rows
                    // loaded the request asks for offset 20.
                    currentIndex = msgEvaluateAdapter.itemCount
                    requestQueryMsgEvaluationList()
                }
            }
        })
        requestQueryMsgEvaluationList()
    }

    private fun requestQueryMsgEvaluationList() {
        loadMoreAdapter.refresh(true)
        // On a first load or refresh the footer is hidden, so only the pull header shows progress.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        // The offset is captured here so the response can be checked against the list as it is
        // when the response arrives.
        val requestIndex = currentIndex
        requester(this)
                .queryMsgEvaluationList(requestIndex, FETCH_COUNT)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgEvaInfo>, MsgEvaInfo>() {
                    override fun onSuccess(o: List<MsgEvaInfo>) {
                        // Drops stale appends; for example, if a refresh left 5 rows, a late
                        // response for offset 10 is ignored, and so is a second response for an
                        // offset already filled.
                        if (requestIndex != 0 && requestIndex != msgEvaluateAdapter.itemCount) return
                        if (requestIndex == 0) {
                            msgEvaluateAdapter.set(o)
                        } else {
                            msgEvaluateAdapter.add(o)
                        }
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (msgEvaluateAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // With fewer than one full page in total there is nothing more to page to,
                        // so the footer stays hidden.
                        loadMoreAdapter.contentVisibility(if (msgEvaluateAdapter.itemCount < FETCH_COUNT) View.GONE else View.VISIBLE)

                        // A short page, such as 7 of 10, means the server has no more entries.
                        if (o.size < FETCH_COUNT) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }
                        .ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
    }

    override fun onResume() {
        super.onResume()
        // Paired with the end call in onPause so time on this page is tracked.
        analyticsOnPageStart(this, "消息(行程评价)")
    }

    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd(this, "消息(行程评价)")
    }

    /**
     * Holds the rows in one linear section of the delegate layout; set replaces the whole list,
     * and add appends while notifying only the new range.
     */
    class MsgEvaluateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<MsgEvaInfo>()

        fun set(orangeList: List<MsgEvaInfo>) {
            this.dataList.clear()
            this.dataList.addAll(orangeList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgEvaInfo>) {
            this.dataList.addAll(sourceList)
            // The inserted range starts at the old size; with 10 rows and 10 added, the range is
            // positions 10 to 19.
            notifyItemRangeInserted(this.dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.msg_evaluate_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vValue = itemView.findViewById<TextView>(R.id.vValue)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vState = itemView.findViewById<TextView>(R.id.vState)
            /**
             * Assigned on every bind, and a row can only be tapped after it has been bound.
             */
            private lateinit var mei: MsgEvaInfo

            var pos = -1

            init {
                // The listener reads mei when the row is tapped, so a recycled holder opens the
                // group it currently shows.
                itemView.setOnClickListener { itemView.startActivity(GroupEvaluationsActivity::class.java, mapOf("groupInfo" to itemView.toJson(mei.groupInfo))) }
            }

            fun refresh(msgEvaInfo: MsgEvaInfo, position: Int) {

                this.mei = msgEvaInfo
                this.pos = position

                vTime.text = mei.createTime.convertToTimeInfo()

                mei.groupInfo?.groupIcon.asImageInto(vAvatar, GlideOptions.Circle, R.mipmap.default_avatar_group_c_90)
                vContent.text = mei.groupInfo?.groupName ?: ""
                vValue.text = mei.info()

                // Anything other than 1, including a null groupInfo, shows the yellow prompt to
                // evaluate, and only 1 shows the grey already-evaluated state.
                if (mei.groupInfo?.isEvaluation() != 1) {
                    vState.text = "去评价"
                    vState.setBackgroundResource(R.drawable.b_yellow_ffd100_4_round_selector)
                    vState.setTextColor(compatGetColor(R.color.normal))
                } else {
                    vState.text = "已评价"
                    vState.setBackgroundResource(R.drawable.efefef_btn_4_round_corner_shape_with_border)
                    vState.setTextColor(compatGetColor(R.color.sub))
                }
            }
        }
    }
}
