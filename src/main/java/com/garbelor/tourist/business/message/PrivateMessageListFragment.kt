/*
 * Shows the private-message conversation list in a pull-to-refresh RecyclerView and reports user
 * actions to a host through two optional callbacks. The host sets lifeCallback and cb;
 * onActivityCreated builds the adapter and the refresh handler, then notifies lifeCallback. A
 * pull-down calls cb.onRefreshBegin, and the host answers with refresh on success or fail
 * otherwise, both of which end the refresh animation. Tapping a row reports a read category
 * through cb.onRead and then opens a screen chosen by the row's position.
 */
package com.garbelor.tourist.business.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.garbelor.tourist.BaseFragment
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.MsgAllInfo
import com.garbelor.tourist.business.home.LifecycleListenerAdapter
import com.garbelor.tourist.business.home.OnRefreshListener
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.utils.PtrHeaderHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.rong.imlib.model.Conversation

/**
 * 私信
 */
class PrivateMessageListFragment : BaseFragment() {

    /**
     * Told of onActivityCreated only after the refresh layout is set up; when null, nothing is
     * notified.
     */
    var lifeCallback: LifecycleListenerAdapter? = null
    /**
     * Receives pull-to-refresh starts and row-read events; every call goes through ?. so a null
     * listener just drops them.
     */
    var cb: OnRefreshListener? = null

    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        // convertView!! throws if the fragment is inflated without a parent container.
        return LayoutInflater.from(convertView!!.context).inflate(R.layout.refresh_list_layout, convertView, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val vRecycler = view!!.findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.layoutManager = LinearLayoutManager(vRecycler.context)

        // A new adapter is built on each onActivityCreated and replaces the previous one in the
        // field.
        privateListAdapter1 = ConversationListAdapter1().apply {
            setItemClickListener(object : ConversationListAdapter1.OnItemClickListener { 
                override fun onItemClick(view: View, conversation: Conversation, position: Int) {
                    // Rows 0 to 4 map to fixed category keys; any later row calls onRead with no
                    // argument.
                    when (position) {
                        0 -> cb?.onRead("sys")
                        1 -> cb?.onRead("order")
                        2 -> cb?.onRead("demand")
                        3 -> cb?.onRead("concern")
                        4 -> cb?.onRead("balanceChange")
                        else -> cb?.onRead()
                    }
                    // Rows 0, 1 and 2 open list screens; every other row opens a chat with that
                    // conversation's target id, type name and title as extras. For example,
                    // tapping row 3 calls onRead("concern") and then opens ConversationActivity.
                    when (position) {
                        0 -> vRecycler.startActivity(MsgSysListActivity::class.java)
                        1 -> vRecycler.startActivity(MsgOrderListActivity::class.java)
                        2 -> vRecycler.startActivity(MsgBalanceChangeListActivity::class.java) 
                        else -> vRecycler.startActivity(ConversationActivity::class.java, mapOf(
                                "targetId" to conversation.targetId,
                                "conversationType" to conversation.conversationType.name,
                                "conversationTitle" to conversation.conversationTitle)
                        )
                    }
                }
            })
        }
        vRecycler.adapter = privateListAdapter1
        
        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).also {
            PtrHeaderHelper.initDefault(it.context, it)
            it.setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    cb?.onRefreshBegin()
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Refresh may start only when the RecyclerView cannot scroll further up, that
                    // is, when the list is at its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, view!!.findViewById<RecyclerView>(R.id.vRecycler), header)
                }
            })
        }
        
        /// 在layRefresh设置完毕之后执行
        lifeCallback?.onActivityCreated(savedInstanceState)
    }
    
    /**
     * Assigned in onActivityCreated; calling refresh before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var privateListAdapter1: ConversationListAdapter1

    fun refresh(allMsgInfo: MsgAllInfo, conversations: List<Conversation>) {
        // The empty placeholder is hidden on every successful load, even when conversations is
        // empty.
        view!!.findViewById<LinearLayout>(R.id.layEmpty).visibility = View.GONE
        privateListAdapter1.notifyMsgInfoChanged(allMsgInfo)
        privateListAdapter1.set(Conversation.ConversationType.PRIVATE, conversations)
        // refreshComplete is called only when a refresh is running, because the host may call
        // refresh without a pull.
        if (view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).isRefreshing) {
            view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).refreshComplete()
        }
    }
    
    /**
     * A failure leaves the list and the empty view unchanged and only stops the refresh animation.
     */
    fun fail() { 
        if (view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).isRefreshing) {
            view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).refreshComplete()
        }
    }

}
