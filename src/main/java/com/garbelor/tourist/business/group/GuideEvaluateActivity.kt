/*
 * Shows a single guide evaluation. onCreate inflates the layout and pushes the header wrapper down
 * by a margin derived from the screen width. It then queries the evaluation, using the id passed
 * in the intent. On success the callback stores the payload in ei, fills the group, tourist and
 * guide views and the rating items, and then fades the content in.
 */
package com.garbelor.tourist.business.group

import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.utils.GlideOptions
import kotlinx.android.synthetic.main.guide_evaluate_activity.*

class GuideEvaluateActivity : BaseActivity() {

    // Assigned only inside the success callback, so reading it before the response arrives throws
    // UninitializedPropertyAccessException.
    lateinit var ei: EvaluationInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.guide_evaluate_activity)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layHeaderWrapper.setBackgroundResource(R.drawable.dialog_background_shape_with_border)
        }
        // Top margin is 66% of the screen width minus the converted 50dp, truncated by toInt; e.g.
        // width 1000 and a conversion of 150 give 660 - 150 = 510.
        val headerTopPadding = (Candy.screenWidth * 0.66f - Candy.convertDpToPx(50f)).toInt()
        val lpHeaderWrapper = layHeaderWrapper.layoutParams as ViewGroup.MarginLayoutParams
        // Only the top margin is replaced; the left, right and bottom margins are copied back
        // unchanged.
        lpHeaderWrapper.setMargins(
            lpHeaderWrapper.leftMargin, headerTopPadding, lpHeaderWrapper.rightMargin, lpHeaderWrapper.bottomMargin
        )

        queryEvaluationInfo()

    }

    private fun queryEvaluationInfo() {

        // The "evaluationId" extra must exist and be a numeric string: a missing extra fails on
        // !!, and a non-numeric one fails in toLong, both inside onCreate.
        val evaId = intent.getStringExtra("evaluationId")!!.toLong()
        requester().queryEvaluationInfo(evaId).requestSchedulers().attach(this).subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
            override fun onSuccess(t: EvaluationInfo) {

                ei = t.evaInfo // the response wraps its payload in evaInfo (as GroupEvaluationActivity reads it)

                ei.groupIcon.asImageInto(vCover, GlideOptions.CenterCrop, R.mipmap.default_avatar_group)
                vGroupName.text = ei.groupName

                ei.visitorIcon.asImageInto(vAvatar1, GlideOptions.Circle, R.drawable.default_picture_circle)
                // Masks the tourist nickname to its first character plus "***", e.g. "Alice"
                // becomes "A***"; a null or empty nickname shows "****".
                val touristDisplayName = ei.visitorNickName.let { if (it.isNullOrEmpty()) "****" else "${it!!.substring(0, 1)}***" }
                vDisplayName1.text = touristDisplayName
                ei.guideIcon.asImageInto(vAvatar2, GlideOptions.Circle, R.drawable.default_picture_circle)
                // Prefers the guide's real name and falls back to the nickname when the real name
                // is null or empty.
                val guideDisplayName = ei.guideRealName.let {
                    if (it.isNullOrEmpty()) {
                        ei.guideNickName
                    } else {
                        it
                    }
                }
                vDisplayName2.text = guideDisplayName

                vItem1.set(ei.server1)
                vItem2.set(ei.server2)
                vItem3.set(ei.ability1)
                vItem4.set(ei.ability2)
                vItem5.set(ei.ability3)
                vEvaluateContent6.text = ei.evaContent
                vItem7.set(ei.evaScore)

                // The fade-in is queued only after every view above has been filled.
                asyncTask(Runnable {
                    layContent.anim(R.anim.fade_in, 0)
                })

            }
        }.ui(ReqUi().toast()))

    }

}
