/*
 * Shows a paged, pull-to-refresh list of group-change messages in a RecyclerView, where a
 * DelegateAdapter stacks the message rows above a load-more footer. Three triggers call the same
 * request method: the first load in onCreate, pull-to-refresh (offset reset to 0) and scrolling to
 * the bottom (offset set to the number of loaded rows). The fields currentIndex and fetchOver
 * carry paging state between these triggers and the response handler. The handler replaces the
 * list for the first page, appends for later pages, and stops paging once a page comes back short.
 * Each row picks its text and visible parts from the message type and, for applications, the
 * operation type.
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
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.MsgGroupUpdateInfo
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import jp.wasabeef.recyclerview.animators.FadeInAnimator

/**
 * 消息 - 群变更
 * @ClassName: MsgGroupUpdateListActivity
 * @PackageName: com.garbelor.tourist.business.message
 * @Description: 群变更
 */
class MsgGroupUpdateListActivity : BaseActivity() {
    /**
     * Page size sent with each request; a response shorter than this marks the end of the data,
     * and the footer hides while fewer rows than this are loaded.
     */
    private val FETCH_COUNT = 10

    /**
     * Offset sent to the server; 0 means a first page, whose response replaces the list instead of
     * appending to it.
     */
    private var currentIndex = 0
    /**
     * Set once a short page arrives and blocks scroll-to-bottom loads until a pull-to-refresh
     * clears it.
     */
    private var fetchOver = false

    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter

    private lateinit var msgOperateAdapter: MsgOperateAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_group_update_list_activity)

        val recycler = findViewById<RecyclerView>(R.id.vRecycler)
        // 创建VirtualLayoutManager对象
        virtualLayoutManager = VirtualLayoutManager(recycler.context)
        delegateAdapter = DelegateAdapter(virtualLayoutManager)

        recycler.itemAnimator = FadeInAnimator()

        recycler.layoutManager = virtualLayoutManager
        recycler.adapter = delegateAdapter

        msgOperateAdapter = MsgOperateAdapter()
        // Child adapters are laid out in the order they are added, so message rows come first and
        // the footer added next stays after the last row.
        delegateAdapter.addAdapter(msgOperateAdapter)

        loadMoreAdapter = LoadMoreAdapter()
        delegateAdapter.addAdapter(loadMoreAdapter)

        delegateAdapter.notifyDataSetChanged()

        val refreshLayout = findViewById<PtrFrameLayout>(R.id.layRefresh)
        PtrHeaderHelper.initDefault(refreshLayout.context, refreshLayout)
        refreshLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                // Both fields are reset before the request so the response replaces the list and
                // bottom-scroll paging works again.
                currentIndex = 0
                fetchOver = false
                requestQueryGroupUpdateMessageList()
            }

            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                // Checks the recycler itself, not the content argument, to decide whether the list
                // is at its top and may be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, findViewById<RecyclerView>(R.id.vRecycler), header)
            }
        })

        ScrollHelper.init(findViewById<RecyclerView>(R.id.vRecycler), virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                if (!fetchOver) {
                    // The next offset is the number of rows held; after two full pages itemCount
                    // is 20, so the request asks for items from 20.
                    currentIndex = msgOperateAdapter.itemCount
                    requestQueryGroupUpdateMessageList()
                }
            }
        })

        requestQueryGroupUpdateMessageList()
    }

    private fun requestQueryGroupUpdateMessageList() {
        // Captured so the response uses the offset this request was sent with, even if a refresh
        // changes currentIndex before the response arrives.
        val requestIndex = currentIndex
        loadMoreAdapter.refresh(true)
        // The footer stays hidden during a first-page load and shows only while a further page is
        // loading.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)

        requester().queryGroupUpdateMessageList(currentIndex, FETCH_COUNT)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgGroupUpdateInfo>, MsgGroupUpdateInfo>() {
                    override fun onSuccess(resp: List<MsgGroupUpdateInfo>) {
                        // A first-page response replaces the rows; any later page is appended
                        // after them.
                        if (requestIndex == 0) {
                            msgOperateAdapter.set(resp)
                        } else {
                            msgOperateAdapter.add(resp)
                        }
                        // The empty view shows only when no rows remain after this update.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility =
                                if (msgOperateAdapter.itemCount < 1) View.VISIBLE else View.GONE

                        // Counts all loaded rows, not this page: with 7 rows the footer is gone,
                        // with 10 or more it shows.
                        loadMoreAdapter.contentVisibility(
                                if (msgOperateAdapter.itemCount < FETCH_COUNT) View.GONE else View.VISIBLE)

                        // A short page ends paging: pages of 10 then 4 set fetchOver. With exactly
                        // 20 items a third request returns 0 rows and only then ends paging.
                        if (resp.size < FETCH_COUNT) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
    }

    override fun onResume() {
        super.onResume()
        // Paired with the page-end call in onPause under the same page name.
        analyticsOnPageStart(this, "消息(团队变更)")
    }

    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd(this, "消息(团队变更)")
    }

    /**
     * Holds the message rows and lays them out with one LinearLayoutHelper.
     */
    class MsgOperateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val layoutHelper = LinearLayoutHelper()

        private val dataList = ArrayList<MsgGroupUpdateInfo>()

        /**
         * Returns the live backing list, so changes made through it send no adapter notifications.
         */
        fun getDataList(): ArrayList<MsgGroupUpdateInfo> {
            return dataList
        }

        fun set(orangeList: List<MsgGroupUpdateInfo>) {
            // Whole contents are replaced, so the full-change notification follows.
            dataList.clear()
            dataList.addAll(orangeList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgGroupUpdateInfo>) {
            // Start is taken before addAll, so 10 existing rows plus 5 new ones notify the
            // inserted range (10, 5).
            val start = dataList.size
            dataList.addAll(sourceList)
            notifyItemRangeInserted(start, sourceList.size)
        }

        /**
         * Returns the same helper instance on every call.
         */
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.msg_operate_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private lateinit var mgui: MsgGroupUpdateInfo

            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)
            private val vValue = itemView.findViewById<TextView>(R.id.vValue)

            private val vStateResult = itemView.findViewById<TextView>(R.id.vStateResult)
            private val layOperate = itemView.findViewById<View>(R.id.layOperate)

            /**
             * Stays -1 until refresh binds a row.
             */
            private var pos: Int = -1

            fun getPos(): Int {
                return pos
            }

            fun setPos(pos: Int) {
                this.pos = pos
            }

            /**
             * Holders are recycled, so each branch sets the row's own visibility again; a holder
             * hidden for an unknown type shows again when rebound to a known one.
             */
            fun refresh(msgGroupUpdateInfo: MsgGroupUpdateInfo, position: Int) {
                mgui = msgGroupUpdateInfo
                pos = position
                vTime.text = mgui.createTime.convertToTimeInfo("yyyy-MM-dd")
                // Per the texts, type 0 is an application, 1 an invitation and 2 a removal; types
                // 1 and 2 show the group leader's display name and no operate area.
                when (mgui.messageType){
                    0 -> {
                        // 申请入团
                        itemView.visibility = View.VISIBLE
                        vContent.text = "申请入团"
                        mgui.groupGuideIcon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
                        vValue.text = "你正在申请加入团\"" + mgui.groupName + "\"！"
                        // opType 1 and 2 show the operate area with an agreed or refused result; 0
                        // shows it without a result; any other value hides the operate area.
                        when (mgui.apply.opType){
                            1 -> {
                                // 同意
                                layOperate.visibility = View.VISIBLE
                                vStateResult.visibility = View.VISIBLE
                                vStateResult.text = "已同意"
                            }
                            2 -> {
                                // 拒绝
                                layOperate.visibility = View.VISIBLE
                                vStateResult.visibility = View.VISIBLE
                                vStateResult.text = "已拒绝"
                            }
                            0 -> {
                                // 未处理
                                layOperate.visibility = View.VISIBLE
                                vStateResult.visibility = View.GONE
                                vStateResult.text = ""
                            }
                            else -> {
                                // 未知
                                layOperate.visibility = View.GONE
                            }
                        }
                    }

                    2 ->{
                        // 被群主移除
                        itemView.visibility = View.VISIBLE
                        vContent.text = "被群主移除"
                        mgui.groupGuideIcon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
                        vValue.text = "你已经被团长\"" + mgui.displayName() + "\"移出旅游团\"" + mgui.groupName + "\""
                        layOperate.visibility = View.GONE
                    }

                    1 -> {
                        // 被邀请入团
                        itemView.visibility = View.VISIBLE
                        vContent.text = "邀请入团"
                        mgui.groupGuideIcon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
                        vValue.text = "你已经被团长\"" + mgui.displayName() + "\"邀请加入旅游团\"" + mgui.groupName + "\""
                        layOperate.visibility = View.GONE
                    }

                    else -> {
                        // An unknown type is hidden but still counted in itemCount, so it still
                        // counts toward paging offsets, the empty check and the footer check.
                        itemView.visibility = View.GONE
                    }
                }
            }
        }
    }
}
