/*
 * Shows a guide's profile, loaded by the id from the launching intent, and offers follow, chat and
 * booking actions. requestQueryGuideInfo fills guideInfo, the header, the page and the follow
 * button. It runs once in onCreate and again on each pull-to-refresh. The click handlers do
 * nothing while guideInfo is still null. A coordinator behavior on the page reports nested
 * scrolls, and the title bar background is blended between two colors by how far the header has
 * moved up.
 */
package com.garbelor.tourist.business.guide

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.view.View

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.setDrawableLeft
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.ColorEvaluator

import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.rong.imlib.model.Conversation

import kotlinx.android.synthetic.main.guide_info_activity.*

class GuideInfoActivity : BaseActivity() {

    // Stays 0 when the intent carries no usable id.
    private var guideId: Long = 0L
    // Null until the first query succeeds; every action listener checks it before acting.
    internal var guideInfo: GuideInfo? = null

    private val colorEvaluator = ColorEvaluator()
    // Header travel, in pixels, over which the title color fully changes.
    private val edgeTopTitleY = convertDpToPx(100F)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_info_activity)
        // A null or empty extra gives 0; otherwise the string is parsed with toLong, so it must be
        // a decimal number.
        guideId = if (intent.getStringExtra("guideId").isNullOrEmpty()) 0L else intent.getStringExtra("guideId").toLong()

        layConcern.setOnClickListener {
            guideInfo?.let {
                // The state is captured at click time: 1 is sent to follow when not followed, 2 to
                // unfollow, and success stores the opposite of this captured value.
                val isFocus = it.isFocus
                requester()
                        .concernGuide(it.userId, if (!isFocus) 1 else 2)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(
                                object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        // The new focus string is set before the button is
                                        // redrawn, so the lines below read the updated isFocus.
                                        guideInfo!!.focus = if (isFocus) "0" else "1"
                                        vConcern.text = if (guideInfo!!.isFocus) "已关注" else "关注TA"
                                        vConcern.setTextColor(if (guideInfo!!.isFocus) 0xFF999999.toInt() else 0xFF333333.toInt())
                                        vConcern.setDrawableLeft(if (guideInfo!!.isFocus) R.mipmap.guide_info_menu_concern_pressed else R.mipmap.guide_info_menu_concern_normal)
                                    }
                                }.ui(ReqUi().loadingDialog(this, if (isFocus) "正在取消关注" else "正在关注"))
                        )
            }
        }

        layChat.setOnClickListener {
            guideInfo?.let {
                startActivity(ConversationActivity::class.java, mapOf(
                        "targetId" to it.userId.toString(),
                        "conversationType" to Conversation.ConversationType.PRIVATE.name,
                        "conversationTitle" to it.displayName()
                ))
            }
        }

        layOrder.setOnClickListener {
            guideInfo?.let {
                startActivity(GuideBookActivity::class.java, mapOf("guideInfo" to toJson(it)))
            }
        }

        layRefresh.apply {
            PtrHeaderHelper.initDefault(context, this)
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // Refresh is allowed only when the inner scroll view is at its top and the
                    // behavior has not shifted the header.
                    return layTop.vNestedScroll.scrollY == 0 && layTop.translationY == 0F
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    requestQueryGuideInfo()
                }
            })
        }

        // Assumes layPage's coordinator params carry a GuideInfoBehavior; any other behavior, or
        // none, makes this cast throw.
        val behavior = (layPage.layoutParams as CoordinatorLayout.LayoutParams).behavior as GuideInfoBehavior
        behavior.scrollingCb = object : GuideInfoBehavior.OnScrollChangeListener {
            override fun onNestedPreScroll() {
                // translationY goes negative as the header moves up, so it is negated to get a
                // positive distance.
                val scrollY = -layTop.translationY
                // Clamped to 0..1, e.g. 50dp of travel against the 100dp edge gives 0.5, and 150dp
                // gives 1.
                val fraction = if (scrollY > edgeTopTitleY) 1F else (scrollY / edgeTopTitleY)
                val currColor = colorEvaluator.evaluate(fraction, 0xFFFFFF, 0xFFFFD100.toInt())
                layTitle?.setBackgroundColor(currColor)
            }
        }

        // Bottom bar and refresh layout start hidden and are handed to the request's ReqUi via
        // fadeInArr.
        layBottom.visibility = View.GONE
        layRefresh.visibility = View.GONE
        requestQueryGuideInfo()
    }

    // The query result is bound to layRefresh through ReqUi.pull.
    private fun requestQueryGuideInfo() {
        requester()
                .queryGuideInfo(guideId)
                .requestSchedulers()
                .attach(this)
                .subscribe(
                        object : SimpleObserver<GuideInfo, GuideInfo>() {
                            override fun onSuccess(o: GuideInfo) {
                                // The profile is taken from o.guideObj rather than o itself, and
                                // the !! uses below require it to be non-null.
                                guideInfo = o.guideObj
                                vConcern.text = if (guideInfo!!.isFocus) "已关注" else "关注TA"
                                vConcern.setTextColor(if (guideInfo!!.isFocus) 0xFF999999.toInt() else 0xFF333333.toInt())
                                vConcern.setDrawableLeft(if (guideInfo!!.isFocus) R.mipmap.guide_info_menu_concern_pressed else R.mipmap.guide_info_menu_concern_normal)
                                layTop.set(guideInfo!!)
                                layPage.set(guideInfo!!)
                            }
                        }.ui(ReqUi().pull(layRefresh).fadeInArr(arrayOf(vShadow, layBottom, layRefresh)))
                )
    }
}
