/*
 * Shows one evaluation record fetched by id, choosing a tourist or a "ta" request from the "mode"
 * intent extra. onCreate reads both extras, sets the header's top margin from the screen width,
 * then starts the request. Each success callback stores the response's evaInfo in ei and fills the
 * header, two participant rows and seven rating and content views, then fades the content in. Both
 * branches fill the guide row and the ratings the same way, and differ only in the cover, the
 * group name and the first participant.
 */
package com.garbelor.tourist.business.group

import android.os.Build
import android.os.Bundle
import android.view.ViewGroup

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.utils.GlideOptions
import kotlinx.android.synthetic.main.guide_evaluation_activity.*

class GroupEvaluationActivity : BaseActivity() {

    private var evaluationId = 0L
    // Assigned only in a success callback, so reading it before a response arrives throws
    // UninitializedPropertyAccessException.
    private lateinit var ei: EvaluationInfo
    private lateinit var mode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_evaluation_activity)
        mode = intent.getStringExtra("mode")
        // The id arrives as a string extra and is parsed here; a missing or non-numeric value
        // makes onCreate fail before any request is sent.
        evaluationId = intent.getStringExtra("evaluationId").toLong()

        // Below API level 21 the header wrapper gets a bordered shape background; on later levels
        // it keeps the layout's own.
        if (Build.VERSION.SDK_INT < 21) {
            this.layHeaderWrapper.setBackgroundResource(R.drawable.dialog_background_shape_with_border)
        }

        val wRatio = 0.66f
        val avatarHeight = convertDpToPx(this, 50f)
        // The top margin is 66% of the screen width minus 50dp. For example, a 1080px width at
        // density 3 gives 1080*0.66 - 150 = 562.8, truncated to 562px; the other three margins are
        // kept unchanged.
        val res = (Candy.screenWidth * wRatio - avatarHeight).toInt()
        val lpHeaderWrapper = layHeaderWrapper.layoutParams as ViewGroup.MarginLayoutParams
        lpHeaderWrapper.setMargins(lpHeaderWrapper.leftMargin, res, lpHeaderWrapper.rightMargin, lpHeaderWrapper.bottomMargin)

        queryEvaluationInfo()
    }

    private fun queryEvaluationInfo() {
        // Only "tourist" and "ta" start a request; any other mode leaves the views unfilled.
        when (mode) {
            "tourist" -> requester().queryEvaluationInfo(evaluationId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                        override fun onSuccess(result : EvaluationInfo) {
                            ei = result.evaInfo

                            asImageInto(ei.groupIcon, vCover, GlideOptions.CenterCrop, R.mipmap.default_avatar_group)
                            vGroupName.text = ei.groupName

                            asImageInto(ei.visitorIcon, vAvatar1, GlideOptions.Circle, R.drawable.default_picture_circle)
                            // For example, "Alice" is shown as "A***".
                            vDisplayName1.text = {
                                val displayName: String =
                                        if (ei.visitorNickName.isNullOrEmpty()) {
                                            // 没有昵称时显示 "****"，否则只显示昵称首字
                                            "****"
                                        } else {
                                            "" + ei.visitorNickName!!.substring(0, 1) + "***"
                                        }
                                displayName
                            }()

                            asImageInto(ei.guideIcon, vAvatar2, GlideOptions.Circle, R.drawable.default_picture_circle)
                            // The real name is preferred, and the nickname is used when it is null
                            // or empty; for example, a real name of "" and a nickname of "Sam"
                            // shows "Sam".
                            vDisplayName2.text = { ei.guideRealName.let { if (it.isNullOrEmpty()) ei.guideNickName else it } }()

                            vItem1.set(ei.server1)
                            vItem2.set(ei.server2)
                            vItem3.set(ei.ability1)
                            vItem4.set(ei.ability2)
                            vItem5.set(ei.ability3)
                            vEvaluateContent6.text = ei.evaContent
                            vItem7.set(ei.evaScore)
                            // The fade-in runs only after every field above has been set.
                            this@GroupEvaluationActivity.asyncTask(Runnable { anim(layContent, R.anim.fade_in, 0) })
                        }
                    }.ui(ReqUi().toast()))
            "ta" -> requester().queryTaEvaluationInfo(evaluationId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                        override fun onSuccess(result : EvaluationInfo) {
                            ei = result.evaInfo

                            // A "ta" evaluation has no group, so the cover falls back to the
                            // default image and the name is cleared. The first row shows the ta
                            // nickname in full, without masking.
                            vCover.setImageResource(R.mipmap.default_avatar_group)
                            vGroupName.text = ""

                            vDisplayName1.text = ei.taNickName
                            asImageInto(ei.taIcon, vAvatar1, GlideOptions.Circle, R.mipmap.default_avatar_183_test)

                            asImageInto(ei.guideIcon, vAvatar2, GlideOptions.Circle, R.drawable.default_picture_circle)
                            vDisplayName2.text = { ei.guideRealName.let { if (it.isNullOrEmpty()) ei.guideNickName else it } }()

                            vItem1.set(ei.server1)
                            vItem2.set(ei.server2)
                            vItem3.set(ei.ability1)
                            vItem4.set(ei.ability2)
                            vItem5.set(ei.ability3)
                            vEvaluateContent6.text = ei.evaContent
                            vItem7.set(ei.evaScore)
                            this@GroupEvaluationActivity.asyncTask(Runnable { anim(layContent, R.anim.fade_in, 0) })
                        }
                    }.ui(ReqUi().toast()))
        }
    }

}
