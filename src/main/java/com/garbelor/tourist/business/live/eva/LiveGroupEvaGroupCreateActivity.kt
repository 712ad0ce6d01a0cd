/*
 * Lets a user rate a live group's guide on two scores, pick descriptive tags and submit the
 * evaluation, with a shortcut to follow or unfollow the guide. onCreate parses the group from the
 * "liveGroupInfo" intent extra and wires every listener, and later handlers read it through the
 * lateinit field. Each score change rebuilds currEvaTags through resetTagList, which keeps earlier
 * selections and re-renders the flow layout through resetTag. Submit checks the scores and input,
 * then sends the selected tag names as JSON and finishes the screen once the request succeeds.
 */
package com.garbelor.tourist.business.live.eva

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.garbelor.tourist.Bus
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.live.EvaluationTag
import com.garbelor.tourist.business.live.ScoreView4
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.load
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class LiveGroupEvaGroupCreateActivity : BaseActivity() {

    /**
     * Assigned at the start of onCreate before any listener can fire, so the click handlers and
     * resetBasicInfo can read it.
     */
    lateinit var liveGroupInfo: LiveGroupInfo

    /**
     * Holds six tags at a time, three from the overall-ability score and three from the
     * service-attitude score, and serves as the backing list of the TagFlowLayout adapter.
     */
    private val currEvaTags: ArrayList<EvaluationTag> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_eva_group_create_activity)

        // The extra is a JSON string, parsed here into the group model.
        val liveGroupInfoText = intent.getStringExtra("liveGroupInfo")
        liveGroupInfo = fromJson(liveGroupInfoText, LiveGroupInfo::class.java)

        // Opens the guide's profile only when the user is logged in and the group has a guide;
        // otherwise the tap does nothing.
        findViewById<ConstraintLayout>(R.id.layGuide).setOnClickListener {
            if (isLogined()) {
                liveGroupInfo.guideObj?.also {
                    startActivity(GuideInfoActivity::class.java, mapOf("guideId" to "${it.userId}"))
                }
            }
        }

        findViewById<TextView>(R.id.vConcern).apply {
            setOnClickListener {
                // Without login or a guide there is nothing to toggle, so the tap is ignored.
                if (!isLogined() || liveGroupInfo.guideObj == null) {
                    return@setOnClickListener
                }
                // The follow state is captured before the request so that onSuccess flips it from
                // this value: currently followed sends action 2, otherwise action 1.
                val isFocus = liveGroupInfo.guideObj!!.isFocus
                requestSchedulers(requester().concernGuide(liveGroupInfo.guideObj!!.userId, if (isFocus) 2 else 1))
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                            override fun onSuccess(o: EmptyEntity) {
                                // Stores the new state as the string "0" or "1", and the label is
                                // then read back through isFocus.
                                liveGroupInfo.guideObj!!.focus = if (isFocus) "0" else "1"
                                this@LiveGroupEvaGroupCreateActivity.findViewById<TextView>(R.id.vConcern).text = if (liveGroupInfo.guideObj!!.isFocus) "已关注" else "+ 关注"
                            }
                        }.ui(ReqUi().loadingDialog(this@LiveGroupEvaGroupCreateActivity, if (isFocus) "正在取消关注" else "正在关注")))
            }
        }

        findViewById<ScoreView4>(R.id.layScore1).setOnScoreClickListener(object : ScoreView4.OnScoreClickListener {
            override fun onScoreClick(currScore: Int) {
                // Pairs the newly clicked overall-ability score with the current service-attitude
                // score, so the tags stay in step with both ratings.
                resetTagList(currScore, findViewById<ScoreView4>(R.id.layScore2).currScore)
            }
        })

        findViewById<ScoreView4>(R.id.layScore2).setOnScoreClickListener(object : ScoreView4.OnScoreClickListener {
            override fun onScoreClick(currScore: Int) {
                resetTagList(findViewById<ScoreView4>(R.id.layScore1).currScore, currScore)
            }
        })

        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            requestLiveGroupEvaGroupCreate()
        }

        // The initial tag set assumes five for both scores, which shows the two positive groups
        // before the user rates anything.
        resetTagList(5, 5)
        resetBasicInfo()
    }

    /**
     * Validation runs in order and stops at the first failure: both scores must be above zero, and
     * if either score is 2 or lower the comment box must not be empty.
     */
    private fun requestLiveGroupEvaGroupCreate() {
        if (findViewById<ScoreView4>(R.id.layScore1).currScore <= 0) {
            toast("请为导游综合能力打分")
        } else if (findViewById<ScoreView4>(R.id.layScore2).currScore <= 0) {
            toast("请为导游服务态度打分")
        } else if ((findViewById<ScoreView4>(R.id.layScore1).currScore <= 2 || findViewById<ScoreView4>(R.id.layScore2).currScore <= 2)
                && findViewById<EditText>(R.id.vInput).text.isNullOrEmpty()
        ) {
            toast("差评请说明原因")
        } else {
            // 被选中的tag
            val finalTags = currEvaTags.filter { it.select }.filter { !it.name.isNullOrEmpty() }.map { it.name!! }
            loge("requestLiveGroupEvaGroupCreate label ${toJson(finalTags)}")

            // The service-attitude score (layScore2) is passed before the overall-ability score
            // (layScore1). The group id and the editable text are turned into plain strings by
            // concatenation.
            requestSchedulers(requester().liveEvaGroupCreate(
                    findViewById<ScoreView4>(R.id.layScore2).currScore,
                    findViewById<ScoreView4>(R.id.layScore1).currScore,
                    liveGroupInfo.groupId.toString() + "",
                    "" + findViewById<EditText>(R.id.vInput).text,
                    toJson(finalTags)
            ))
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                        override fun onSuccess(o: EmptyEntity) {
                            toast("提交完成")
                            // Two bus events let other screens refresh their evaluation list and
                            // person info after this submission.
                            postEvent(Bus.LIVE_EVA_REFRESH)
                            postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                            // finish runs through asyncTask and not directly inside the observer
                            // callback.
                            this@LiveGroupEvaGroupCreateActivity.asyncTask(Runnable { finish() })
                        }
                    }.ui(ReqUi().loadingDialog(this, "评价提交中")))
        }
    }

    private fun resetBasicInfo() {
        // The guide's header is filled only when the group has a guide object; otherwise the
        // layout's defaults remain.
        liveGroupInfo.guideObj?.also {
            findViewById<ImageView>(R.id.vAvatar).load(it.icon, it.circleCrop())
            findViewById<TextView>(R.id.vDisplayName).text = it.displayName()
            findViewById<TextView>(R.id.vLvTip).text = "导游等级"
            findViewById<ImageView>(R.id.vLevel).setImageResource(it.lvRes())

            // The followed and unfollowed states each set the text, text colour and background
            // together, so the button stays consistent on first display.
            if (it.isFocus) {
                findViewById<TextView>(R.id.vConcern).text = "已关注"
                findViewById<TextView>(R.id.vConcern).setTextColor(0xFFCCCCCC.toInt())
                findViewById<TextView>(R.id.vConcern).setBackgroundResource(R.drawable.live_evaluation_concern_pressed)
            } else {
                findViewById<TextView>(R.id.vConcern).text = "+ 关注"
                findViewById<TextView>(R.id.vConcern).setTextColor(0xFFFDA028.toInt())
                findViewById<TextView>(R.id.vConcern).setBackgroundResource(R.drawable.live_evaluation_concern_normal)
            }
        }
    }

    /**
     * 重置tag列表
     * @param s1 导游综合能力分数
     * @param s2 导游服务态度分数
     */
    private fun resetTagList(s1: Int, s2: Int) {
        // 已选择的列表
        val oldSelectTags = currEvaTags.filter { it.select }

        currEvaTags.clear()
        // Scores 1 and 2 map to negative tags and 3 and 4 to middling ones. Any other value,
        // including 5 or 0, falls to the positive set. For example, s1 = 2 and s2 = 5 gives three
        // negative ability tags followed by three positive attitude tags.
        when (s1) {
            1, 2 -> {
                currEvaTags.add(EvaluationTag("经验欠缺"))
                currEvaTags.add(EvaluationTag("沟通困难"))
                currEvaTags.add(EvaluationTag("路线不熟"))
            }
            3, 4 -> {
                currEvaTags.add(EvaluationTag("能力一般"))
                currEvaTags.add(EvaluationTag("不够灵活"))
                currEvaTags.add(EvaluationTag("差强人意"))
            }
            else -> {
                currEvaTags.add(EvaluationTag("经验丰富"))
                currEvaTags.add(EvaluationTag("认真负责"))
                currEvaTags.add(EvaluationTag("灵活机动"))
            }
        }
        when (s2) {
            1, 2 -> {
                currEvaTags.add(EvaluationTag("待人冷漠"))
                currEvaTags.add(EvaluationTag("态度恶劣"))
                currEvaTags.add(EvaluationTag("敷衍行事"))
            }
            3, 4 -> {
                currEvaTags.add(EvaluationTag("服务尚可"))
                currEvaTags.add(EvaluationTag("中规中矩"))
                currEvaTags.add(EvaluationTag("按部就班"))
            }
            else -> {
                currEvaTags.add(EvaluationTag("热情友好"))
                currEvaTags.add(EvaluationTag("有亲和力"))
                currEvaTags.add(EvaluationTag("细致周到"))
            }
        }

        // 状态还原
        for (item in currEvaTags) {
            // A new tag becomes selected again when the old selection contains an equal item, so
            // the carry-over depends on how EvaluationTag defines equality.
            if (oldSelectTags.contains(item)) {
                item.select = true
            }
        }

        // The rebuilt list has to be redrawn, which means installing a new adapter.
        resetTag()
    }

    internal fun resetTag() {
        // Each call installs a new adapter over the same currEvaTags list, so the whole tag layout
        // is redrawn from the current select flags.
        findViewById<TagFlowLayout>(R.id.layTag).adapter = object : TagAdapter<EvaluationTag>(currEvaTags) {

            // The dp sizes are converted to pixels once per adapter and shared by every tag view
            // it builds.
            val padding = convertDpToPx(5f)
            val minWidth = convertDpToPx(90f)
            val minHeight = convertDpToPx(30f)

            override fun getView(parent: FlowLayout, position: Int, s: EvaluationTag): View? {
                val tagContent = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
                tagContent.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val vText = tagContent.findViewById<TextView>(R.id.vText)
                vText.textSize = 15f
                vText.text = s.name
                // The base colour set here is then overridden by the selection branch below.
                vText.setTextColor(0xFFFFA100.toInt())
                vText.setPadding(padding, 0, padding, 0)
                vText.minWidth = minWidth
                vText.minHeight = minHeight
                vText.gravity = Gravity.CENTER

                // Selected tags get the yellow text and outline, and unselected ones the grey text
                // and outline.
                if (s.select) {
                    vText.setTextColor(0xFFFFA100.toInt())
                    vText.setBackgroundResource(R.drawable.b_yellow_ffd100_stroke_shape)
                } else {
                    vText.setTextColor(0xFF999999.toInt())
                    vText.setBackgroundResource(R.drawable.b_gray_dcdcdc_stroke_shape)
                }

                vText.setOnClickListener {
                    // A tap flips the tag's flag in the shared list and rebuilds the adapter. The
                    // new state therefore lasts through later score changes and is what submission
                    // reads.
                    s.select = !s.select
                    resetTag()
                }

                return tagContent
            }
        }
    }
}
