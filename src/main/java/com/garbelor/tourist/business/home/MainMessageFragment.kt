/*
 * Hosts two child fragments, group messages and other messages, in a ViewPager with tabs, and
 * passes data, bus events and failures on to both. onActivityCreated reuses child fragments
 * already held by the child FragmentManager or creates new ones. It links each to the hosting
 * activity's OnRefreshListener and waits until both have reached onActivityCreated before asking
 * the activity for cached data. The activity then sends results through refresh or fail. Logout,
 * unread-clearing and message events go to both children's adapters.
 */
package com.garbelor.tourist.business.home

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.BaseFragment
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.MsgAllInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.business.message.GroupMessageListFragment
import com.garbelor.tourist.business.message.PrivateMessageListFragment
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.view.SmartTabLayout1
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

class MainMessageFragment: BaseFragment() {

    companion object {
        /**
         * These are the only two values that setPrimaryItem acts on, choosing the first or the
         * second tab.
         */
        val MODE_GROUP_MESSAGE = "groupMessage"
        val MODE_CONVERSATION_MESSAGE = "conversationMessage"
    }

    internal var groupFragment: GroupMessageListFragment? = null
    internal var privateFragment: PrivateMessageListFragment? = null

    /**
     * Each flag is set by its child's lifecycle callback; the cache request runs only once both
     * are true.
     */
    private var hasGroupAttached = false
    private var hasPrivateAttached = false

    /**
     * Null when the hosting activity does not implement OnRefreshListener, so every call made
     * through it is then skipped.
     */
    private fun uiListener() = if (activity is OnRefreshListener) activity as OnRefreshListener else null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_message_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view!!.findViewById<View>(R.id.vFit).layoutParams.height = Candy.getStatusBarHeight()
        }
        // Cached data is requested once both child fragments have been created
        val f = childFragmentManager.fragments?.filterIsInstance<GroupMessageListFragment>()?.firstOrNull()
                ?: GroupMessageListFragment()
        // An instance already in the child FragmentManager is reused because FragmentPagerAdapter
        // shows fragments it finds there by tag instead of calling getItem again. The callbacks
        // must therefore sit on that instance.
        f.cb = uiListener()
        f.lifeCallback = object : LifecycleListenerAdapter {
            override fun onActivityCreated(savedInstanceState: Bundle?) {
                hasGroupAttached = true
                // Both flags are checked because either child may finish first. Whichever child
                // finishes second triggers onCacheRequest.
                if (hasGroupAttached && hasPrivateAttached) {
                    uiListener()?.onCacheRequest()
                }
            }
        }
        groupFragment = f

        val f1 = childFragmentManager.fragments?.filterIsInstance<PrivateMessageListFragment>()?.firstOrNull()
                ?: PrivateMessageListFragment()
        f1.cb = uiListener()
        f1.lifeCallback = object : LifecycleListenerAdapter {
            override fun onActivityCreated(savedInstanceState: Bundle?) {
                hasPrivateAttached = true
                if (hasGroupAttached && hasPrivateAttached) {
                    uiListener()?.onCacheRequest()
                }
            }
        }
        privateFragment = f1

        // The adapter has to be set after groupFragment and privateFragment are assigned, since
        // getItem dereferences them with !!.
        initialSmartTabLayout()
        // The activity may name a starting tab. A null answer leaves the pager on its default
        // page.
        uiListener()?.onInitPositionRequest()?.apply { setPrimaryItem(this) }
        asyncTask(Runnable {
            uiListener()?.onRefreshBegin()
        }, 0L)
    }

    private fun  initialSmartTabLayout() {
        val pager = view!!.findViewById<ViewPager>(R.id.vPager)
        val items = listOf("带团消息", "其他消息")
        val adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getCount() = items.size
            // Returns the instances set in onActivityCreated. Only positions 0 and 1 exist,
            // since getCount is 2.
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    0 -> groupFragment!!
                    1 -> privateFragment!!
                    else -> throw IllegalArgumentException("unhandled message item fragment")
                }
            }
            override fun getPageTitle(position: Int) = items[position]
        }
        pager.adapter = adapter
        view!!.findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(view!!.findViewById<ViewPager>(R.id.vPager))
    }

    /**
     * Any string other than the two mode constants leaves the current page unchanged.
     */
    fun setPrimaryItem(position: String) {
        if (position == MODE_GROUP_MESSAGE) {
            view!!.findViewById<ViewPager>(R.id.vPager)?.currentItem = 0
        } else if (position == MODE_CONVERSATION_MESSAGE) {
            view!!.findViewById<ViewPager>(R.id.vPager)?.currentItem = 1
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        if (act == Bus.LOGOUT) {
            // On logout each adapter clears the conversations of its own type, group or private.
            groupFragment?.groupMessageAdapter?.clear(Conversation.ConversationType.GROUP)
            privateFragment?.privateListAdapter1?.clear(Conversation.ConversationType.PRIVATE)
        } else if (act == Bus.MESSAGE_CLEAR_UNREAD) {
            // The event object must be a Conversation here, or the cast throws. Both adapters
            // clear its unread state, and then MESSAGE_PRIMARY_TAB_CLEAR_UNREAD is posted.
            val c = event.obj as Conversation
            groupFragment?.groupMessageAdapter?.clearUnread(c)
            privateFragment?.privateListAdapter1?.clearUnread(c)
            postEvent(Bus.MESSAGE_PRIMARY_TAB_CLEAR_UNREAD)
        } else if (act == Bus.MESSAGE_RECEIVED_MESSAGE || act == Bus.MESSAGE_SENT_MESSAGE) {
            // Received and sent messages go to both adapters alike, with no check here on the
            // conversation type.
            val msg = event.obj as Message
            groupFragment?.groupMessageAdapter?.notifyMessageChanged(msg)
            privateFragment?.privateListAdapter1?.notifyMessageChanged(msg)
        }
    }

    fun refresh(msgAllInfo: MsgAllInfo?, groupConversations: List<Conversation>?, privateConversations: List<Conversation>?) {
        // A null in any argument drops the whole refresh, so neither child is updated with partial
        // data.
        msgAllInfo ?: return
        groupConversations ?: return
        privateConversations ?: return
        groupFragment?.refresh(msgAllInfo, groupConversations)
        privateFragment?.refresh(msgAllInfo, privateConversations)
    }

    fun fail() {
        groupFragment?.fail()
        privateFragment?.fail()
    }

}
