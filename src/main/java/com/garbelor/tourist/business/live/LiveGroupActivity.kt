/*
 * Shows one live group fetched by the id in the launching intent, and lets the user enter its
 * room, follow its guide, open related screens or leave the group. onCreate wires every click
 * handler first. It then calls requestLiveGroupInfo, which runs at start and again on each
 * pull-to-refresh. On success that request stores the group in liveGroupInfo and calls reset,
 * which redraws every view from that field. The follow handler changes the same liveGroupInfo in
 * place and calls reset instead of fetching again, and navigation passes the group either as a
 * JSON string or as its groupId.
 */
package com.garbelor.tourist.business.live

import android.content.DialogInterface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.load
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.UnexpectedCodeException
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.live.eva.LiveGroupEvaGroupActivity
import com.garbelor.tourist.business.live.eva.LiveGroupEvaScenicSpotActivity
import com.garbelor.tourist.view.AlertDialog

import `in`.srain.cube.views.ptr.PtrFrameLayout

class LiveGroupActivity : BaseActivity() {

    /**
     * Read once from the "liveGroupId" intent extra in onCreate and reused by every info request,
     * including the pull-to-refresh ones.
     */
    lateinit var liveGroupId: String

    /**
     * Assigned only in the success callback of requestLiveGroupInfo, from the response's groupObj;
     * every click handler and reset read it, so they rely on at least one load having succeeded.
     */
    lateinit var liveGroupInfo: LiveGroupInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_activity)


        // Content starts hidden and only appears when reset fades layContent in, so nothing is
        // shown before the first successful load.
        findViewById<ConstraintLayout>(R.id.layContent).visibility = View.INVISIBLE

        liveGroupId = intent.getStringExtra("liveGroupId")

        findViewById<TextView>(R.id.vEnter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // A missing guide and an empty room number are both stopped here with a toast,
                // before groupStatus is checked.
                if (liveGroupInfo.guideObj?.roomNo.isNullOrEmpty()) {
                    this@LiveGroupActivity.toast("房间号为空")
                    return
                }
                // Status "1" opens the tourist live room with the whole group serialized to JSON,
                // "0" only shows a toast, and any other status does nothing.
                if (liveGroupInfo.groupStatus == "1") {
                    this@LiveGroupActivity.startActivity(LiveRoomTouristActivity::class.java, mapOf("liveGroupInfo" to this@LiveGroupActivity.toJson(liveGroupInfo)))
                } else if (liveGroupInfo.groupStatus == "0") {
                    this@LiveGroupActivity.toast("该团直播已结束")
                }
            }
        })

        findViewById<TextView>(R.id.vConcern).let { concernView ->
            concernView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // When isLogined returns false the click is dropped and no request is sent.
                    if (!concernView.isLogined()) return

                    liveGroupInfo.guideObj?.let {
                        // isFocus is captured before the request so that the callbacks flip focus
                        // relative to the state at click time, not whatever it is when the
                        // response arrives.
                        val isFocus = it.isFocus
                        // Sends action 1 when the guide is not yet followed and 2 when it is; for
                        // example, with isFocus false the request carries 1 and the loading text
                        // reads as following.
                        attach(requestSchedulers(concernView.requester().concernGuide(liveGroupInfo.guideObj!!.userId, if (!isFocus) 1 else 2)), this@LiveGroupActivity)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        // Flips the stored focus flag locally and redraws, so the
                                        // button text comes from the updated guideObj without a
                                        // new info request.
                                        liveGroupInfo.guideObj!!.focus = if (isFocus) "0" else "1"
                                        reset()
                                    }

                                    override fun onError(e: Throwable) {
                                        try {
                                            // Only UnexpectedCodeException gets a reaction; any
                                            // other error passes silently, and exceptions thrown
                                            // while handling are caught and dropped.
                                            if (e is UnexpectedCodeException) {
                                                // Error code 153 is handled like a successful toggle
                                                if ((e.message ?: "").contains("153")) {
                                                    liveGroupInfo.guideObj!!.focus = if (isFocus) "0" else "1"
                                                    reset()
                                                } else toast(if (Candy.hasNetwork()) "请求遇到了问题，请稍后再试" else "暂无网络环境")
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                                }.ui(ReqUi().loadingDialog(concernView, if (isFocus) "正在取消关注" else "正在关注")))
                    }
                }
            })
        }


        findViewById<LinearLayout>(R.id.layInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The id is built by string concatenation, so when guideObj is null the extra
                // becomes the text "null".
                this@LiveGroupActivity.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to "" + liveGroupInfo.guideObj?.userId))
            }
        })
        findViewById<LinearLayout>(R.id.layGift).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@LiveGroupActivity.startActivity(LiveGroupGiftActivity::class.java, mapOf("liveGroupInfo" to this@LiveGroupActivity.toJson(liveGroupInfo)))
            }
        })
        findViewById<LinearLayout>(R.id.layScenicSpot).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Types 1 and 2 open the same trip list screen with the serialized group; any
                // other type is only logged.
                if (liveGroupInfo.type == 1) {
                    this@LiveGroupActivity.startActivity(LiveGroupTripListActivity::class.java, mapOf("liveGroupInfo" to this@LiveGroupActivity.toJson(liveGroupInfo)))
                } else if (liveGroupInfo.type == 2) {
                    this@LiveGroupActivity.startActivity(LiveGroupTripListActivity::class.java, mapOf("liveGroupInfo" to this@LiveGroupActivity.toJson(liveGroupInfo)))
                } else {
                    this@LiveGroupActivity.loge("很强势的type ${liveGroupInfo.type}")
                }
            }
        })
        findViewById<LinearLayout>(R.id.layEvaGroup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only type 1 opens the group evaluation screen, and it passes just the groupId;
                // type 2 does nothing here, matching reset hiding this row for non-1 types.
                if (liveGroupInfo.type == 1) {
                    this@LiveGroupActivity.startActivity(LiveGroupEvaGroupActivity::class.java, mapOf("liveGroupId" to "${liveGroupInfo.groupId}"))
                } else if (liveGroupInfo.type == 2) {

                } else {
                    this@LiveGroupActivity.loge("很强势的type ${liveGroupInfo.type}")
                }
            }
        })
        findViewById<LinearLayout>(R.id.layEvaScenicSpot).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both known types open the scenic spot evaluation screen with the serialized
                // group; other types are only logged.
                if (liveGroupInfo.type == 1) {
                    this@LiveGroupActivity.startActivity(LiveGroupEvaScenicSpotActivity::class.java, mapOf("liveGroupInfo" to this@LiveGroupActivity.toJson(liveGroupInfo)))
                } else if (liveGroupInfo.type == 2) {
                    this@LiveGroupActivity.startActivity(LiveGroupEvaScenicSpotActivity::class.java, mapOf("liveGroupInfo" to this@LiveGroupActivity.toJson(liveGroupInfo)))
                } else {
                    this@LiveGroupActivity.loge("很强势的type ${liveGroupInfo.type}")
                }
            }
        })

        findViewById<LinearLayout>(R.id.layExit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AlertDialog.Builder(this@LiveGroupActivity)
                        .setTitle("确认退出当前团")
                        .setMessage("确认退出吗？如果您已付费加入，退出后如需重新加入需要重新付费。")
                        .setPositiveButton("确认退出", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                // The exit endpoint depends on type: 1 calls liveGroupExit and 2
                                // calls liveGroupLiveExit, both with groupId as a string; other
                                // types send no request.
                                if (liveGroupInfo.type == 1) {
                                    attach(requestSchedulers(this@LiveGroupActivity.requester().liveGroupExit("${liveGroupInfo.groupId}")), this@LiveGroupActivity)
                                            .subscribe(
                                                    object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                                                        override fun onSuccess(o: EmptyEntity) {
                                                            toast("已退出直播团")
                                                            // LIVE_GROUP_REFRESH is posted first, then
                                                            // FINISH_EXCEPT carrying MainActivity's simple name
                                                            // is posted through asyncTask.
                                                            postEvent(Bus.LIVE_GROUP_REFRESH)
                                                            this@LiveGroupActivity.asyncTask(Runnable { postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName) })
                                                        }
                                                    }.ui(ReqUi().loadingDialog(this@LiveGroupActivity, "退出中")
                                                            .disable(findViewById<LinearLayout>(R.id.layExit))))
                                } else if (liveGroupInfo.type == 2) {
                                    attach(requestSchedulers(this@LiveGroupActivity.requester().liveGroupLiveExit("${liveGroupInfo.groupId}")), this@LiveGroupActivity)
                                            .subscribe(
                                                    object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                        override fun onSuccess(o: EmptyEntity) {
                                                            toast("已退出直播团")
                                                            postEvent(Bus.LIVE_GROUP_REFRESH)
                                                            this@LiveGroupActivity.asyncTask(Runnable { postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName) })
                                                        }
                                                    }.ui(ReqUi().loadingDialog(this@LiveGroupActivity, "退出中")
                                                            .disable(findViewById<LinearLayout>(R.id.layExit))))
                                } else {
                                    this@LiveGroupActivity.loge("很强势的type ${liveGroupInfo.type}")
                                }
                            }
                        })
                        .setNegativeButton("暂时不", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                        .create().show()
            }
        })

        // Each pull on layRefresh reruns requestLiveGroupInfo, and layContent is handed to
        // initialPullEvent together with the refresh runnable.
        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable { requestLiveGroupInfo() }, findViewById<ConstraintLayout>(R.id.layContent))
        // The first load is started directly rather than through a pull.
        requestLiveGroupInfo()
    }

    /**
     * Fetches the group by liveGroupId, with ReqUi().pull bound to the refresh layout; the
     * response object carries the actual group in its groupObj field.
     */
    private fun requestLiveGroupInfo() {
        attach(requestSchedulers(requester().liveGroupInfo(liveGroupId)), this@LiveGroupActivity)
                .subscribe(object : SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                    override fun onSuccess(o: LiveGroupInfo) {
                        // A response without groupObj shows an error toast and closes the
                        // activity, so liveGroupInfo is never assigned from it.
                        if (o.groupObj == null) {
                            toast("数据错误303")
                            this@LiveGroupActivity.finish()
                            return
                        }
                        this@LiveGroupActivity.liveGroupInfo = o.groupObj!!
                        reset()
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
    }

    /**
     * Redraws every field from liveGroupInfo and fades in the content and top areas. It runs after
     * each successful load and after each follow toggle, so it must not assume a first-time call.
     */
    fun reset() {
        anim(findViewById<ConstraintLayout>(R.id.layContent), R.anim.fade_in, 0)
        // A null or empty image falls back to a bundled blurred cover; otherwise the remote image
        // is loaded center-cropped.
        if (liveGroupInfo.image.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.vCover).setImageResource(R.mipmap.live_scenic_cover_blur)
        } else {
            findViewById<ImageView>(R.id.vCover).load(liveGroupInfo.image, liveGroupInfo.centerCrop())
        }
        layTitle?.title("${liveGroupInfo.groupName}")
        // Name, avatar, follow text and gift count are only updated when guideObj is present;
        // without a guide these views keep whatever they showed before.
        liveGroupInfo.guideObj?.let {

            findViewById<TextView>(R.id.vDisplayName).text = it.displayName()
            findViewById<ImageView>(R.id.vAvatar).load(it.icon, it.circleCrop())
            findViewById<TextView>(R.id.vConcern).text = if (it.isFocus) "已关注" else "+ 关注"
            // A null giftCount shows as "0件"; otherwise the count is followed by 件, e.g. 3 becomes
            // "3件".
            findViewById<TextView>(R.id.vGiftCount).text = if (it.giftCount == null) "0件" else "${it.giftCount}件"

        }
        findViewById<TextView>(R.id.vMemberCount).text = "${liveGroupInfo.audienceCount}位听众"

        anim(findViewById<ConstraintLayout>(R.id.layTop), R.anim.fade_in, 0)

        // Type 1 shows both evaluation rows and hides layEmpty1; every other type hides the group
        // evaluation row, keeps the scenic spot evaluation row visible and shows layEmpty1.
        if (liveGroupInfo.type == 1) {
            findViewById<LinearLayout>(R.id.layEvaGroup).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layEvaScenicSpot).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.layEmpty1).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layEvaGroup).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layEvaScenicSpot).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.layEmpty1).visibility = View.VISIBLE
        }
    }
}
