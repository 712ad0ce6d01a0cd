/*
 * Lists group conversations under a pull-to-refresh frame, with ConversationListAdapter1 built at
 * construction and its click handling wired in init. The fragment does not load data itself. A
 * pull calls cb.onRefreshBegin(), and the host answers with refresh() on success or fail()
 * otherwise, which ends the spinner. refresh() and fail() dereference view!!, so they may only be
 * called while the fragment's view exists. lifeCallback is told once the views are set up.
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
import com.garbelor.tourist.currUser
import com.garbelor.tourist.logd
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.utils.PtrHeaderHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.rong.imlib.model.Conversation

class GroupMessageListFragment : BaseFragment() {

    /**
     * Both callbacks are set by the host. While they are null, clicks still navigate, but nothing
     * is marked read and pulls do nothing.
     */
    var cb: OnRefreshListener? = null
    var lifeCallback: LifecycleListenerAdapter? = null
    val groupMessageAdapter = ConversationListAdapter1()

    init {
        // Positions 0 and 1 are fixed entries. Position 0 marks "groupUpdate" read and opens the
        // group update list. Position 1 marks "evaluateList" read and opens the evaluation list
        // with the current user's id as guideId. Any other row marks read with no key and opens
        // ConversationActivity with the conversation's target id, type name and title.
        groupMessageAdapter.setItemClickListener(object : ConversationListAdapter1.OnItemClickListener {
            override fun onItemClick(view: View, conversation: Conversation, position: Int) {
                when (position) {
                    0 -> cb?.onRead("groupUpdate")
                    1 -> cb?.onRead("evaluateList")
                    else -> cb?.onRead()
                }
                when (position) {
                    0 -> this@GroupMessageListFragment.startActivity(MsgGroupUpdateListActivity::class.java)
                    1 -> this@GroupMessageListFragment.startActivity(MsgEvaluateListActivity::class.java,
                        mapOf("guideId" to currUser().userId.toString()))
                    else -> this@GroupMessageListFragment.startActivity(ConversationActivity::class.java,
                        mapOf(
                            "targetId" to conversation.targetId,
                            "conversationType" to conversation.conversationType.name,
                            "conversationTitle" to conversation.conversationTitle))
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates without attaching, and the container must be non-null.
        val view: View = LayoutInflater.from(convertView!!.context).inflate(R.layout.refresh_list_layout, convertView, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<RecyclerView>(R.id.vRecycler).run {
            layoutManager = LinearLayoutManager(context)
            adapter = groupMessageAdapter
        }
        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).run {
            PtrHeaderHelper.initDefault(context, this@run)
            setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    cb?.onRefreshBegin()
                }

                // A pull starts only when the RecyclerView can be pulled down, meaning it is
                // scrolled to the top. The RecyclerView is looked up again rather than using the
                // passed content view.
                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        this@GroupMessageListFragment.view!!.findViewById<RecyclerView>(R.id.vRecycler), header)
                }
            })
        }

        // Runs last, so the listener sees the list and refresh handler already configured.
        lifeCallback?.onActivityCreated(savedInstanceState)
    }

    /**
     * Hides the empty placeholder, then pushes the message summary into the adapter before the
     * conversations. The summary goes first so that rows built by set already see it. The
     * conversations are set as GROUP type.
     */
    fun refresh(allMsgInfo: MsgAllInfo, conversations: List<Conversation>) {
        logd("GroupMessageListFragment ConversationListAdapter1 refresh(allMsgInfo, conversations[${conversations.size}])")
        view!!.findViewById<LinearLayout>(R.id.layEmpty)?.visibility = View.GONE
        groupMessageAdapter.notifyMsgInfoChanged(allMsgInfo)
        groupMessageAdapter.set(Conversation.ConversationType.GROUP, conversations)
        // refreshComplete is called only when a refresh is in progress, so a refresh() call made
        // without a pull leaves the frame alone.
        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh)?.run { if (isRefreshing) refreshComplete() }
    }

    /**
     * Ends the refresh indicator on failure and leaves the current list and empty view unchanged.
     */
    fun fail() {
        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh)?.run { if (isRefreshing) refreshComplete() }
    }
}
