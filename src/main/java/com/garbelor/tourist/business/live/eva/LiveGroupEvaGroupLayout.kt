/*
 * Shows the first evaluation of one live group and lets the user start a new one. The host must
 * call requestLiveEvaGroupList, which stores the group in mGroupInfo and fetches the evaluation
 * list for its groupId. On success, resetEvaInfo fills the time, two scores, content and tags of
 * evaluation 0. It rebuilds the shared evaluationTags list, then resetFeature binds a new tag
 * adapter to it. The submit button opens LiveGroupEvaGroupCreateActivity with mGroupInfo as JSON,
 * and it reads whatever mGroupInfo was last set.
 */
package com.garbelor.tourist.business.live.eva

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.loge
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.live_group_eva_group_layout.view.*

/*
 *
 * 团评价
 */
class LiveGroupEvaGroupLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FrameLayout(context, attrs) {

    // Stays null until requestLiveEvaGroupList runs, so an early submit click finds no status and
    // shows the toast.
    var mGroupInfo: LiveGroupInfo? = null

    init {
        val content = LayoutInflater.from(context).inflate(R.layout.live_group_eva_group_layout, this)
        // The score block stays hidden until a non-empty result arrives, and an empty result never
        // shows it.
        content.layScores.visibility = View.INVISIBLE

        content.vSubmit.setOnClickListener {
            // The create screen opens only when groupStatus equals "0". Any other status, or a
            // null mGroupInfo, shows the toast instead.
            if(mGroupInfo?.groupStatus == "0"){
                startActivity(LiveGroupEvaGroupCreateActivity::class.java, mapOf("liveGroupInfo" to toJson(mGroupInfo)))
            }else{
                toast("请在该团结束后评价")
            }
        }
    }

    fun requestLiveEvaGroupList(groupInfo: LiveGroupInfo) {
        mGroupInfo = groupInfo
        loge("LiveGroupEvaGroupLayout requestLiveEvaGroupList groupInfo ${toJson(groupInfo)}")
        // The call is attached to this view and runs on requestSchedulers, so onSuccess updates
        // the synthetic views of this layout.
        requester().liveEvaGroupList(0, 1, "", "", groupInfo.groupId.toString())
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                    override fun onSuccess(o: EvaluationInfo) {
                        // An empty list swaps the evaluation panel for the empty placeholder and
                        // leaves the older field values in place.
                        if (o.evaluation.isEmpty()) {
                            layEmpty.visibility = View.VISIBLE
                            layEvaluation.visibility = View.GONE
                        } else {
                            layEmpty.visibility = View.GONE
                            layEvaluation.visibility = View.VISIBLE
                            layScores.visibility = View.VISIBLE

                            // 只显示第一条评价
                            resetEvaInfo(o.evaluation[0])
                        }

                    }
                })
    }

    private fun resetEvaInfo(evaInfo: EvaluationInfo) {
        vTime.text = "${evaInfo.evaTime.secondsDayTimeInfo()} 评价"

        // A missing score shows as 0.
        layScore.set(evaInfo.abilityScore ?: 0f)
        layScore2.set(evaInfo.serverScore ?: 0f)

        evaluationTags.clear()
        // Labels that are null or empty are skipped. For example, labels "a", null and "" give
        // tags ["a"].
        evaInfo.evaLabel?.forEach {
            if (!it.label.isNullOrEmpty()){
                evaluationTags.add(it.label!!)
            }
        }

        // This must run after the tags are filled, because the new adapter is built on
        // evaluationTags as it is at this point.
        resetFeature()
        vInfo.text = evaInfo.evaContent
    }

    // The list is reused across calls: it is cleared and refilled for each evaluation shown.
    private val evaluationTags = mutableListOf<String>()

    private fun resetFeature() {
        vFeature.adapter = object : TagAdapter<String>(evaluationTags) {
            // These pixel sizes are worked out once per adapter and shared by every tag view.
            val padding = convertDpToPx(3f)
            val minWidth = convertDpToPx(50f)
            val minHeight = convertDpToPx(15f)

            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                // The view is inflated without a parent, so its layout params are set by hand to
                // wrap content on the next line.
                val content = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
                content.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val vText: TextView = content.findViewById(R.id.vText)
                vText.textSize = 12f
                vText.text = s
                vText.setPadding(padding, 0, padding, 0)
                vText.minWidth = minWidth
                vText.minHeight = minHeight
                vText.gravity = Gravity.CENTER
                vText.setTextColor(0xff09aabc.toInt())
                vText.setBackgroundResource(R.drawable.b_blue_09aabc_stroke_2_round_shape)
                return content
            }
        }
    }

}
