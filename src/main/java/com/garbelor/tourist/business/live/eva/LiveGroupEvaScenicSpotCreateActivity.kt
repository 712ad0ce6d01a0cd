/*
 * Rates a scenic spot for a live group evaluation. It reads an EvaluationInfo passed as JSON in
 * the intent, loads the group's info by its groupId, lets the user follow or unfollow the group's
 * guide, and submits a score with text. onCreate must parse unhandledEvaInfo before
 * requestGuideInfoByGroupId runs, because both that request and notifyUiChanged read it.
 * liveGroupInfo is shared by the follow button and notifyUiChanged, and each change the code makes
 * to it is followed by notifyUiChanged. Submission checks the score, posts refresh events on
 * success and then closes the screen.
 */
package com.garbelor.tourist.business.live.eva

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.UnexpectedCodeException
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.load
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.toast
import kotlinx.android.synthetic.main.live_group_eva_scenic_spot_create_activity.*

class LiveGroupEvaScenicSpotCreateActivity : BaseActivity() {

    // Stays null until requestGuideInfoByGroupId succeeds, and the follow click does nothing while
    // it or its guideObj is null.
    var liveGroupInfo: LiveGroupInfo? = null
    lateinit var unhandledEvaInfo: EvaluationInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_eva_scenic_spot_create_activity)
        // The content stays hidden until the group request's ReqUi is given layContent through
        // fadeIn.
        findViewById<LinearLayout>(R.id.layContent).visibility = View.GONE
        // Must run before the listeners or the request below, since lateinit throws if they read
        // it first.
        unhandledEvaInfo = fromJson(intent.getStringExtra("unhandledEvaInfo"), EvaluationInfo::class.java)

        vConcern.setOnClickListener {
            if (vConcern.isLogined()) {
                if ((liveGroupInfo?.guideObj) != null) {
                    val isFocus = liveGroupInfo!!.guideObj!!.isFocus
                    // The action code follows the state read at click time: an already followed
                    // guide sends 2, otherwise 1 is sent. isFocus is captured, so on success a
                    // followed guide gets focus "0" and an unfollowed one gets "1".
                    vConcern.requester().concernGuide(liveGroupInfo!!.guideObj!!.userId, if (isFocus) 2 else 1)
                            .requestSchedulers()
                            .attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    liveGroupInfo!!.guideObj!!.focus = if (isFocus) "0" else "1"
                                    notifyUiChanged()
                                }

                                override fun onError(e: Throwable) {
                                    try {
                                        if (e is UnexpectedCodeException) {
                                            // An UnexpectedCodeException whose message contains
                                            // 153 is handled like success and toggles focus. Other
                                            // codes toast a message chosen by Candy.hasNetwork(),
                                            // and other exception types show nothing.
                                            if (e.message.orEmpty().contains("153")) {
                                                liveGroupInfo!!.guideObj!!.focus = if (isFocus) "0" else "1"
                                                notifyUiChanged()
                                            } else {
                                                toast(if (Candy.hasNetwork()) "请求遇到了问题，请稍后再试" else "暂无网络环境")
                                            }
                                        }
                                    } catch (ignore: Exception) {
                                    }
                                }
                            }.ui(ReqUi().loadingDialog(vConcern, if (isFocus) "正在取消关注" else "正在关注")))
                }
            }
        }

        vSubmit.setOnClickListener { requestLiveEvaScenicSpotCreate() }

        requestGuideInfoByGroupId()
    }

    private fun notifyUiChanged() {
        // With no guide the section is hidden and the method returns, so the button, guide fields
        // and sight cover below are only set when a guide exists.
        layGuideInfo.visibility = if (liveGroupInfo?.guideObj == null) View.GONE else View.VISIBLE
        if (liveGroupInfo?.guideObj == null) return
        if (liveGroupInfo!!.guideObj!!.isFocus) {
            vConcern.text = "已关注"
            vConcern.setTextColor(0xFFCCCCCC.toInt())
            vConcern.setBackgroundResource(R.drawable.live_evaluation_concern_pressed)
        } else {
            vConcern.text = "+ 关注"
            vConcern.setTextColor(0xFFFDA028.toInt())
            vConcern.setBackgroundResource(R.drawable.live_evaluation_concern_normal)
        }
        (liveGroupInfo)?.guideObj?.also {
            vAvatar.load(it.icon, it.circleCrop())
            vDisplayName.text = it.displayName()
            vLvTip.text = "导游等级"
            vLevel.setImageResource(it.lvRes())
        }
        unhandledEvaInfo.sightObj?.also { sight ->
            if (!sight.cityName.isNullOrEmpty()) {
                // With cityName set, the title is cityName in brackets, then a space, then
                // sightName.
                vGroupName.text = "[${sight.cityName}] ${sight.sightName}"
            } else {
                vGroupName.text = sight.sightName
            }
            if (sight.sightImage.isNullOrEmpty()) {
                vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                // Because also is inline, this return leaves notifyUiChanged itself. The block is
                // the method's last step, so only the image loading is skipped.
                return
            }
            // A value starting with http is loaded as a single url, and anything else is parsed as
            // JSON.
            if (sight.sightImage!!.startsWith("http")) {
                vCover.load(sight.sightImage!!, sight.centerCrop())
            } else {
                // sightImage holds a JSON array of image urls
                val p1: List<String> = sight.fromJson(sight.sightImage!!, object : TypeToken<List<String>>() {}.type)
                // An empty parsed array leaves the cover as it was.
                if (p1.isNotEmpty()) {
                    vCover.load(p1[0], sight.centerCrop())
                }
            }
        }
    }

    private fun requestGuideInfoByGroupId() {
        requester().clientLiveGroupInfo(unhandledEvaInfo.groupId.toString())
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                    override fun onSuccess(o: LiveGroupInfo) {
                        liveGroupInfo = o.groupObj!!
                        notifyUiChanged()
                    }
                }.ui(ReqUi().fadeIn(layContent).toast()))
    }

    private fun requestLiveEvaScenicSpotCreate() {
        // A currScore of 0 means no rating was chosen, so no request is sent.
        if (layScore1.currScore == 0) {
            toast("请评分")
            return
        }
        // Low scores need a reason. A score of 2 with empty input stops here, while a 3 with empty
        // input is sent.
        if (layScore1.currScore <= 2 && vInput.text.isNullOrEmpty()) {
            toast("差评请说明原因")
            return
        }
        // Every argument is sent as a string, so a null sightObj makes the last argument the text
        // "null".
        requester().liveEvaScenicSpotCreate("${layScore1.currScore}", "${unhandledEvaInfo.groupId}", "${vInput.text}", "${unhandledEvaInfo.sightId}", "${unhandledEvaInfo.sightObj?.isCustomizeSight}")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // These events tell other screens to refresh their evaluation list and
                        // person info.
                        postEvent(Bus.LIVE_EVA_REFRESH)
                        postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                        toast("评价完成")
                        // finish is handed to asyncTask instead of being called directly, after
                        // the toast is shown.
                        this@LiveGroupEvaScenicSpotCreateActivity.asyncTask(Runnable { finish() })
                    }
                }.ui(ReqUi().loadingDialog(this, "评价提交中").disable(vSubmit)))
    }
}
