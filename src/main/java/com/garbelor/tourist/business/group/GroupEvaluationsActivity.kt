/*
 * Loads the guides' evaluations for one group and shows one EvaluationInputLayout per returned
 * entry. Three requests run in a chain, each started only from the previous one's success. The
 * last step therefore has the template texts and custom items, and gives them to every layout. If
 * any step fails, the chain stops and the list is not built. A completed evaluation posts
 * PUSH_REFRESH_PERSON_INFO as an event.
 */
package com.garbelor.tourist.business.group

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationCustomInfo
import com.garbelor.tourist.api.resp.EvaluationDetailInfo
import com.garbelor.tourist.api.resp.EvaluationTemplateTextInfo
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.postEvent

/**
 * Evaluate the guides of one group: one EvaluationInputLayout per guide of the group. A guide
 * already evaluated shows the given scores, read only.
 */
class GroupEvaluationsActivity : BaseActivity() {

    private lateinit var groupInfo: GroupInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_evaluations_activity)
        layTitle?.title("评价导游")

        // The group is parsed from the groupInfo extra before the first request, because every
        // later step reads its groupId.
        groupInfo = fromJson(intent.getStringExtra("groupInfo"), GroupInfo::class.java)

        // Starts the chain; each later step is triggered only from a success callback.
        requestEvaluationTemplateText()
    }

    /**
     * The three lists are loaded one after the other: templates, custom items, then the guides.
     */
    private fun requestEvaluationTemplateText() {
        requester().queryEvaluationTemplateText()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<EvaluationTemplateTextInfo>, EvaluationTemplateTextInfo>() {
                    override fun onSuccess(o: List<EvaluationTemplateTextInfo>) {
                        // The templates are carried forward as an argument rather than kept in a
                        // field.
                        requestEvaluationCustomItemList(o)
                    }
                }.ui(ReqUi().loadingDialog(this@GroupEvaluationsActivity, "正在加载")))
    }

    private fun requestEvaluationCustomItemList(templateList: List<EvaluationTemplateTextInfo>) {
        requester().queryEvaluationCustomItemList(groupInfo.groupId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<EvaluationCustomInfo>, EvaluationCustomInfo>() {
                    override fun onSuccess(o: List<EvaluationCustomInfo>) {
                        // Both lists are passed on so that the last step can give them to every
                        // input layout.
                        requestGroupEvaluationInfoList(o, templateList)
                    }
                }.ui(ReqUi().loadingDialog(this@GroupEvaluationsActivity, "正在加载")))
    }

    private fun requestGroupEvaluationInfoList(customList: List<EvaluationCustomInfo>,
                                               templateList: List<EvaluationTemplateTextInfo>) {
        requester().queryGroupEvaluationInfoList(groupInfo.groupId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<EvaluationDetailInfo>, EvaluationDetailInfo>() {
                    override fun onSuccess(o: List<EvaluationDetailInfo>) {
                        val layContent = findViewById<LinearLayout>(R.id.layContent)
                        // Cleared first so that building the list again never doubles the rows.
                        layContent.removeAllViews()
                        o.forEach { detailInfo ->
                            // The input layout submits with the group id of its item.
                            if (detailInfo.groupId == null) detailInfo.groupId = groupInfo.groupId
                            layContent.addView(EvaluationInputLayout(this@GroupEvaluationsActivity).apply {
                                set(detailInfo, customList, templateList)
                                cb = object : EvaluationInputLayout.Callback {
                                    // The evaluated entry passed in is not used here; only the
                                    // refresh event is posted.
                                    override fun onEvaluateComplete(eInfo: EvaluationDetailInfo) {
                                        postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                                    }
                                }
                            })
                        }
                        // An empty answer shows the empty view, and layContent has just been
                        // cleared, so no rows remain.
                        findViewById<View>(R.id.layEmpty).visibility = if (o.isEmpty()) View.VISIBLE else View.GONE
                    }
                }.ui(ReqUi().loadingDialog(this@GroupEvaluationsActivity, "正在加载")))
    }
}
