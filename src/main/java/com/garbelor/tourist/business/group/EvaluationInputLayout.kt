/*
 * Shows a form for rating a guide with fixed score rows, a text field and extra custom score rows,
 * and submits it as an evaluation. set() must run before any click on the template or submit
 * buttons, because it fills the lateinit fields those handlers read. set() builds the custom rows,
 * fills the fixed rows from the stored EvaluationInfo and locks the form when isEvaluation is not
 * 0. On submit, requestCreateEvaluation checks every score and the text, builds the custom JSON
 * and calls createEvaluation. On success it locks the form, writes the submitted values back into
 * eInfo and passes eInfo to cb.
 */
package com.garbelor.tourist.business.group

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.activity
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.EvaluationCustomInfo
import com.garbelor.tourist.api.resp.EvaluationCustomItemInfo
import com.garbelor.tourist.api.resp.EvaluationDetailInfo
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.EvaluationTemplateTextInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.guide.ScoreView
import com.garbelor.tourist.compatGetColor
import com.garbelor.tourist.toast
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.SheetDialog
import kotlinx.android.synthetic.main.evaluation_input_layout.view.*

@Suppress("MemberVisibilityCanBePrivate", "MemberVisibilityCanBePrivate", "FunctionName", "unused")
class EvaluationInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    // Detail being edited; set() assigns it, and the submit path and the setters read and update
    // it.
    private lateinit var eInfo: EvaluationDetailInfo
    private lateinit var cList: List<EvaluationCustomInfo>
    // Template texts offered by the template menu; an empty list makes the button show a toast
    // instead of a menu.
    private lateinit var tList: List<EvaluationTemplateTextInfo>
    var cb: Callback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.evaluation_input_layout, this)

        // Any change to the text, including one made by typing, clears the template flag.
        vItem6.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                isTemplateText = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        vTemplate.setOnClickListener {
            if (tList.isEmpty()) {
                toast("暂无评价内容模板选项")
            } else {
                val activity = activity()
                val builder = SheetDialog.Builder(activity)
                tList.forEach { templateInfo ->
                    builder.addMenu(templateInfo.content) { dialog, _ ->
                        dialog.dismiss()
                        vItem6.setText(templateInfo.content)
                        // Must come after setText, because setText fires the watcher above, which
                        // clears the flag; reversing the two lines would always leave it false.
                        isTemplateText = true
                    }
                }
                builder.create().show()
            }
        }

        vSubmit.setOnClickListener { requestCreateEvaluation() }
    }

    // Returns false as soon as one custom row has content 0, meaning unrated; no custom entity
    // list means nothing to check.
    private fun assertCustomItem(): Boolean {
        if (eInfo?.evaluationInfo?.customEvaluationListEntity != null)
            eInfo?.evaluationInfo?.customEvaluationListEntity?.forEach {
                if (it.content == 0) return false
            }
        return true
    }

    // True only while the text still matches a template picked from the menu; sent to the server
    // as 1 or 0.
    var isTemplateText = false
    private fun requestCreateEvaluation() {
        val item6 = vItem6.text.toString()
        val customJsonString: String?
        when {
            // Checks run in order and only the first failure shows a toast and stops the request;
            // e.g. with both service scores set but the fifth score 0, the ability toast shows and
            // nothing is sent.
            vItem1.score == 0 || vItem2.score == 0 -> toast("请给导游的服务打分")
            vItem3.score == 0 || vItem4.score == 0 || vItem5.score == 0 -> toast("请给导游的能力打分")
            item6.isEmpty() -> toast("请输入评价内容")
            vItem7.score == 0 -> toast("请给导游打综合分")
            !assertCustomItem() -> toast("请给导游的其它内容打分")
            else -> {
                // 生成JSON串
                eInfo?.evaluationInfo?.insertCustomJsonString()
                // Reads the JSON that insertCustomJsonString just stored, and falls back to an
                // empty string when it is null.
                customJsonString = eInfo?.evaluationInfo?.customEvaluation ?: ""

                // Sends the six scores, the guide's user id, the text, the template flag, the
                // group id and the custom JSON; the request is attached to this view.
                val api = requester().createEvaluation(
                    vItem1.score, vItem2.score, vItem3.score, vItem4.score, vItem5.score, vItem7.score, eInfo.guideObj!!.userId, item6,
                    if (isTemplateText) 1 else 0, eInfo.groupId!!, customJsonString
                ).requestSchedulers().attach(this)
                api.subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        eInfo.isEvaluation = 1
                        // isEvaluation was just set to 1, so this passes false and locks every
                        // control, and the button shows the already-evaluated label.
                        resetSubmitEnable(eInfo.isEvaluation == 0)

                        // Build
                        val evaluationInfo = EvaluationInfo()
                        evaluationInfo.server1 = vItem1.score
                        evaluationInfo.server2 = vItem2.score
                        evaluationInfo.ability1 = vItem3.score
                        evaluationInfo.ability2 = vItem4.score
                        evaluationInfo.ability3 = vItem5.score
                        evaluationInfo.evaContent = item6
                        evaluationInfo.evaScore = vItem7.score
                        // Replaces the stored EvaluationInfo with one built from the current view
                        // values before the callback receives eInfo.
                        eInfo?.evaluationInfo = evaluationInfo

                        cb?.onEvaluateComplete(eInfo!!)
                    }
                }.ui(ReqUi().loadingDialog(this, "正在提交评价")))
            }
        }
    }

    // Stores the three inputs, shows the guide's avatar and name, and then fills the view.
    // setCustomValue runs before resetSubmitEnable so the new custom rows get the right enabled
    // state.
    fun set(evaluationDetailInfo: EvaluationDetailInfo,
            evaluationCustomInfoList: List<EvaluationCustomInfo>,
            evaluationTemplateTextInfoList: List<EvaluationTemplateTextInfo>) {
        eInfo = evaluationDetailInfo
        cList = evaluationCustomInfoList
        tList = evaluationTemplateTextInfoList
        eInfo.guideObj?.icon.asImageInto(vAvatar, GlideOptions.Circle, R.mipmap.default_avatar_183_test)
        vDisplayName.text = eInfo?.guideObj?.displayName()
        // Only the first custom info's label list is used; with no custom info an empty list is
        // passed.
        val firstOrNull = evaluationCustomInfoList.firstOrNull()
        val labelList = firstOrNull?.labelList ?: ArrayList()
        setCustomValue(labelList)
        setBaseValue()
        resetSubmitEnable(eInfo.isEvaluation == 0)
    }

    // true gives the editable state with the submit label; false greys the button and disables
    // every input, including the custom score rows built by setCustomValue.
    fun resetSubmitEnable(boolean: Boolean) {
        vSubmit.isEnabled = boolean
        if (boolean) {
            vSubmit.setBackgroundResource(R.drawable.b_yellow_ffd100_4_round_selector)
            vSubmit.setTextColor(compatGetColor(R.color.normal))
            vSubmit.text = "提交"
        } else {
            vSubmit.setBackgroundResource(R.drawable.efefef_btn_4_round_corner_shape_with_border)
            vSubmit.setTextColor(compatGetColor(R.color.sub))
            vSubmit.text = "已评价"
        }
        vItem6.isEnabled = boolean
        vItem6.isClickable = boolean
        vItem1.isEnabled = boolean
        vItem2.isEnabled = boolean
        vItem3.isEnabled = boolean
        vItem4.isEnabled = boolean
        vItem5.isEnabled = boolean
        vItem7.isEnabled = boolean
        tempOtherScoreViewList.forEach { it.isEnabled = boolean }
        vTemplate.isEnabled = boolean
        vTemplate.isClickable = boolean
    }

    private fun setBaseValue() {
        // Creates an empty EvaluationInfo when none exists, so the views show its default values.
        if (eInfo.evaluationInfo == null) eInfo.evaluationInfo = EvaluationInfo()
        val evaluationInfo = eInfo.evaluationInfo!!
        vItem1.set(evaluationInfo.server1)
        vItem2.set(evaluationInfo.server2)
        vItem3.set(evaluationInfo.ability1)
        vItem4.set(evaluationInfo.ability2)
        vItem5.set(evaluationInfo.ability3)
        vItem6.setText(evaluationInfo.evaContent)
        vItem7.set(evaluationInfo.evaScore)
    }

    // Custom score views currently in layOther, kept so resetSubmitEnable can enable or disable
    // them.
    private val tempOtherScoreViewList: ArrayList<ScoreView> = ArrayList()
    private fun setCustomValue(labelList: List<EvaluationCustomItemInfo>) {
        // Needs its own null guard because set() calls this before setBaseValue.
        if (eInfo.evaluationInfo == null) eInfo.evaluationInfo = EvaluationInfo()
        eInfo.evaluationInfo?.initCustomEntity(labelList)

        // 已经有评分的其它内容
        layOther.removeAllViewsInLayout()
        tempOtherScoreViewList.clear()
        layOtherTip.visibility = GONE
        layOther.visibility = GONE
        eInfo.evaluationInfo?.customEvaluationListEntity?.let { receiverList ->
            if (receiverList.isNotEmpty()) {
                for (item in receiverList) {
                    val vOtherItem = LayoutInflater.from(context).inflate(R.layout.evaluation_input_other_item_layout, null)
                    val vEvaluateTipOther = vOtherItem.findViewById<TextView>(R.id.vEvaluateTipOther)
                    val vItemOther = vOtherItem.findViewById<ScoreView>(R.id.vItemOther)
                    val labelValue = if (item.label.isNullOrEmpty()) "" else item.label!!
                    // Labels of at most four characters are justified to a four-character width so
                    // short labels line up; e.g. a two-character label is spread across four,
                    // while a six-character label is shown as is.
                    if (labelValue.length <= 4) {
                        vEvaluateTipOther.text = AlignedTextUtils.justifyString(item.label, 4)
                    } else {
                        vEvaluateTipOther.text = labelValue
                    }
                    // A null content shows as score 0.
                    vItemOther.set(if (item.content == null) 0 else item.content!!)
                    // Copies the score back into the entity on each click, so assertCustomItem and
                    // the JSON builder see the user's ratings.
                    vItemOther.cb = View.OnClickListener { item.content = vItemOther.score }
                    layOther.addView(vOtherItem)
                    tempOtherScoreViewList.add(vItemOther)
                }
                layOtherTip.visibility = VISIBLE
                layOther.visibility = VISIBLE
            }
        }
    }

    // Called once after each successful submission with the updated detail.
    interface Callback {
        fun onEvaluateComplete(eInfo: EvaluationDetailInfo)
    }
}
