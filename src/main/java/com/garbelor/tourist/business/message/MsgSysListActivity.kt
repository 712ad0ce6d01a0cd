/*
 * Shows a system-message conversation screen: system messages come from the server a page at a
 * time, only three message types are kept, and each one is wrapped as a Rong text message for
 * ConversationAdapter1. Scrolling to the top loads older pages. currentIndex sets the offset of
 * the next request, fetchedCount counts the raw rows received, and fetchOver stops paging. The
 * screen also has agreement and help panels, switched by animMenuStateChanged, and a dial action
 * that uses a phone number read from config. onCreate must set the adapter before the first list
 * request, because that request reads FETCH_COUNT from it.
 */
package com.garbelor.tourist.business.message

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Linker
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.anim
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.logd
import com.garbelor.tourist.loge
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.ConfigInfo
import com.garbelor.tourist.api.resp.MsgSysInfo
import com.garbelor.tourist.business.WebActivity
import com.garbelor.tourist.business.message.chat.ChatAnimator
import com.garbelor.tourist.business.message.chat.ConversationAdapter1
import com.garbelor.tourist.business.profile.FeedbackActivity
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.rong.imlib.model.Message
import io.rong.message.TextMessage

import kotlinx.android.synthetic.main.msg_sys_list_activity.*

import java.util.Collections

/**
 * 小秘书 系统小秘书
 */
class MsgSysListActivity : BaseActivity() {

    /**
     * Set once a page comes back short; while it is true, reaching the top sends no request.
     */
    var fetchOver = false
    /**
     * Offset of the next list request; 0 means the first page, whose result replaces the list.
     */
    var currentIndex = 0
    // Rows the server has sent, before the messageType filter: the offset of the next page.
    private var fetchedCount = 0

    /**
     * Stays null until the config request succeeds, so tapping call before then does nothing.
     */
    private var tel: String? = null

    /**
     * Assigned in onCreate before requestQueryMsgSystemList reads FETCH_COUNT from it.
     */
    lateinit var msgSysListAdapter: ConversationAdapter1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_sys_list_activity)

        vAgreementAccount.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf("title" to "用户服务条款", "url" to Linker.ruleUser, "share" to "false"))
        }
        vAgreementOrder.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf("title" to "预约须知", "url" to Linker.ruleOrder, "share" to "false"))
        }
        vAgreementOrderCar.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf("title" to "带车须知", "url" to Linker.ruleOrderCar, "share" to "false"))
        }
        vHelpFeedback.setOnClickListener {
            startActivity(FeedbackActivity::class.java)
        }
        vHelpCall.setOnClickListener {
            if (tel != null) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel!!))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }

        layRefresh.apply {
            PtrHeaderHelper.initBlank(context, this)

            setPtrHandler(object : PtrHandler {
                // Pull-to-refresh fetches nothing here; it only ends the refresh state straight
                // away.
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    if (isRefreshing)
                        refreshComplete()
                }

                // A pull is allowed only while vRecycler is scrolled to its top.
                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
                }
            })

            // Any touch on the frame closes both panels. The event then goes to the activity's
            // onTouchEvent, whose result decides whether the touch counts as consumed.
            setOnTouchListener { _, event ->
                animMenuStateChanged(false, false, false)
                super@MsgSysListActivity.onTouchEvent(event)
            }
        }

        vRecycler.itemAnimator = ChatAnimator()
        vRecycler.layoutManager = LinearLayoutManager(vRecycler.context)

        msgSysListAdapter = ConversationAdapter1()
        vRecycler.adapter = msgSysListAdapter
        vRecycler.setOnTouchListener { _, event ->
            animMenuStateChanged(false, false, false)
            super@MsgSysListActivity.onTouchEvent(event)
        }

        // Older history loads when the list reaches its top, and only until fetchOver is set.
        ScrollHelper.init1(vRecycler, vRecycler.layoutManager as LinearLayoutManager, object : ScrollHelper.OnScrollStateChangedListener2() {

            override fun onScrollToTop() {
                if (fetchOver) {
                    loge(this, "onScrollToTop fetchOver true")
                } else {
                    loge(this, "onScrollToTop  to getHistory messages  ~~~~~~")
                    this@MsgSysListActivity.asyncTask(Runnable {
                        // The next offset is every raw row received so far. For example, if
                        // FETCH_COUNT were 20, two full pages give fetchedCount 40, so the request
                        // asks from 40.
                        currentIndex = fetchedCount
                        requestQueryMsgSystemList()
                    })
                }
            }
        })

        // The agreement and help tabs each open their own panel and close the other, or close it
        // again if it is already open.
        vFAQ.setOnClickListener { animMenuStateChanged(true, false, false) }
        vAgreement.setOnClickListener { animMenuStateChanged(false, true, false) }
        vHelp.setOnClickListener { animMenuStateChanged(false, false, true) }

        // The two requests run independently, and neither waits for the other.
        requestQueryTel()
        requestQueryMsgSystemList()
    }

    private fun requestQueryTel() {
        requester(this).queryConfigData(1)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<ConfigInfo>, ConfigInfo>() {
                    override fun onSuccess(o: List<ConfigInfo>) {
                        tel = o.firstOrNull { it.type == 1 }?.content
                    }
                })
    }

    internal fun requestQueryMsgSystemList() {
        // The offset is captured here, so the reply is handled with the offset it was sent with
        // even if currentIndex changes before it arrives.
        val requestIndex = currentIndex
        requester(this).queryMsgSystemList(requestIndex, msgSysListAdapter.FETCH_COUNT)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgSysInfo>, MsgSysInfo>() {
                    override fun onSuccess(o: List<MsgSysInfo>) {
                        // Reverses the response in place before conversion, so the last row the
                        // server sends becomes the first message.
                        Collections.reverse(o)
                        val msgList = ArrayList<Message>()
                        o.forEach {
                            // Only types 1, 2 and 7 are shown; rows of other types are dropped
                            // here but still count toward fetchedCount and fetchOver.
                            if (it.messageType == 1 || it.messageType == 2 || it.messageType == 7) {
                                val msg = Message.obtain("", null, TextMessage.obtain(it.content))
                                msg.objectName = ConversationAdapter1.Item.TYPE_TEXT
                                msg.senderUserId = ConversationAdapter1.Item.SENDER_ID_SYS
                                // createTime is multiplied by 1000, turning seconds into the
                                // milliseconds Message uses.
                                msg.sentTime = it.createTime * 1000
                                msg.receivedTime = it.createTime * 1000
                                msgList.add(msg)
                            }
                        }

                        this@MsgSysListActivity.asyncTask(Runnable {
                            anim(vRecycler, R.anim.fade_in, View.VISIBLE)
                        })

                        // The first page replaces the adapter's contents and scrolls to the last
                        // item. Later pages go to addHistory.
                        if (requestIndex == 0) {
                            msgSysListAdapter.set(msgList)
                            vRecycler.scrollToPosition(msgSysListAdapter.itemCount - 1)
                        } else {
                            msgSysListAdapter.addHistory(msgList)
                        }
                        // For example, a first page of 20 rows gives 20, and a later page of 20
                        // raises it to 40. Filtered-out rows count too, so offsets follow the
                        // server's rows.
                        fetchedCount = if (requestIndex == 0) o.size else fetchedCount + o.size
                        // A page shorter than FETCH_COUNT ends paging. The count is taken from
                        // the raw response, not after the messageType filter.
                        fetchOver = o.size < msgSysListAdapter.FETCH_COUNT

                        // When paging ends, the adapter is told to remove its loading row.
                        if (fetchOver) {
                            msgSysListAdapter.notifyUILoadingRemove()
                        }
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    /**
     * For each panel: if its flag is set and the panel is not visible, it slides in. Otherwise it
     * slides out, unless it is already INVISIBLE. So agreement=true on an open panel closes it,
     * and all-false closes both. The faq flag is only logged.
     */
    private fun animMenuStateChanged(faq: Boolean, agreement: Boolean, help: Boolean) {
        logd(this, "faq[$faq] agreement[$agreement] help[$help]")

        if (agreement && layAgreement.visibility != View.VISIBLE) {
            anim(layAgreement, R.anim.slide_in_bottom, View.VISIBLE)
        } else if (layAgreement.visibility != View.INVISIBLE)
            anim(layAgreement, R.anim.slide_out_bottom, View.INVISIBLE)

        if (help && layHelp.visibility != View.VISIBLE) {
            anim(layHelp, R.anim.slide_in_bottom, View.VISIBLE)
        } else if (layHelp.visibility != View.INVISIBLE)
            anim(layHelp, R.anim.slide_out_bottom, View.INVISIBLE)
    }

    override fun onResume() {
        super.onResume()
        // The same page name is passed here and in onPause, so each visit is reported as a start
        // and end pair.
        analyticsOnPageStart(this, "消息(小秘书)")
    }

    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd(this, "消息(小秘书)")
    }
}
