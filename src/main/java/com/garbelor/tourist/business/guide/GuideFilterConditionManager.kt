/*
 * Holds the guide filter conditions, draws them in a popup built on first use, and reports every
 * change to one listener. Text rows open picker screens whose results return through
 * handleActivityResult. Gender, level, service hours and car are single-choice tag groups drawn by
 * bindOptions. Every change goes through notifyItemChanged, which reports all eight conditions
 * and, once the popup exists, redraws it from those fields. The level and service-hour options are
 * fetched when the popup is first built, and the popup is redrawn as each list arrives.
 */
package com.garbelor.tourist.business.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GuideFilterLevelInfo
import com.garbelor.tourist.api.resp.GuideFilterTimeInfo
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.business.account.AccountLanguageEditActivity
import com.garbelor.tourist.business.search.SearchCityActivity
import com.garbelor.tourist.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.rx
import com.garbelor.tourist.startActivityForResult
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

/**
 * The filter popup of GuideFilterActivity: area, languages, free dates, gender, level, service
 * hours and car. Area, languages and dates are picked on other screens (RequestCode.AREA,
 * LANGUAGE and TIME_RANGE), whose results the activity hands to handleActivityResult. Every
 * change is reported through Listener.onItemChanged; the confirm button calls onConfirmed.
 */
class GuideFilterConditionManager(private val activity: Activity) {

    interface Listener {
        fun onItemChanged(area: String?, lang: String?, freeTimeStart: String?, freeTimeEnd: String?,
                          gender: Int?, level: GuideFilterLevelInfo?, workTime: GuideFilterTimeInfo?, isCar: Int?)

        fun onConfirmed()
    }

    private var listener: Listener? = null
    /**
     * Null until the first showPopupWindow; after that the popup and its view are reused for every
     * later showing.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Assigned in initPopupWindow. resetContent reads it, which is why notifyItemChanged redraws
     * only once the popup exists.
     */
    private lateinit var popupView: View

    // Current conditions; null means 不限.
    private var area: String? = null
    private var lang: String? = null
    private var freeTimeStart: String? = null
    private var freeTimeEnd: String? = null
    private var gender: Int? = null
    private var level: GuideFilterLevelInfo? = null
    private var workTime: GuideFilterTimeInfo? = null
    private var isCar: Int? = null

    /**
     * Options from the server, empty until their requests succeed; until then the level and
     * service-hour groups show only 不限.
     */
    private val levelList = ArrayList<GuideFilterLevelInfo>()
    private val workTimeList = ArrayList<GuideFilterTimeInfo>()

    /**
     * Reports the current (initial) conditions at once, so the listener never holds unset values.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
        notifyItemChanged()
    }

    fun showPopupWindow(anchor: View) {
        // The popup is built on first use, so a caller that never shows it triggers no option
        // requests.
        if (popupWindow == null) initPopupWindow()
        popupWindow!!.showAsDropDown(anchor)
    }

    fun dismissPopupWindow() {
        popupWindow?.dismiss()
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or empty results change nothing and report nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            RequestCode.AREA -> {
                data.getStringExtra("result")?.let {
                    val item = fromJson(it, SearchCityAndScenicSpotResultAdapter.Item::class.java)
                    // The name of content is preferred, then the name of content2; when both are
                    // null the area falls back to 不限.
                    area = item.content?.name ?: item.content2?.name
                }
            }
            RequestCode.LANGUAGE -> {
                // An empty selection means no language, so it is stored as null, which shows as
                // 不限.
                lang = data.getStringExtra("selected")?.let { if (it.isEmpty()) null else it }
            }
            RequestCode.TIME_RANGE -> {
                freeTimeStart = data.getStringExtra("startTimeInfo")
                // Both ends are replaced together, and a missing extra leaves that end null.
                freeTimeEnd = data.getStringExtra("endTimeInfo")
            }
            else -> return
        }
        notifyItemChanged()
    }

    private fun notifyItemChanged() {
        // The listener always receives the full set of conditions, never only the changed field.
        listener?.onItemChanged(area, lang, freeTimeStart, freeTimeEnd, gender, level, workTime, isCar)
        if (popupWindow != null) resetContent()
    }

    @SuppressLint("InflateParams")
    private fun initPopupWindow() {
        popupView = LayoutInflater.from(activity).inflate(R.layout.guide_filter_condition_pop, null)
        // Full width with wrapped height, focusable, closed by touches outside it, and drawn on a
        // white background.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(0xFFFFFFFF.toInt()))
        }

        popupView.findViewById<View>(R.id.vArea).setOnClickListener {
            activity.startActivityForResult(SearchCityActivity::class.java, RequestCode.AREA)
        }
        popupView.findViewById<View>(R.id.vLanguage).setOnClickListener {
            activity.startActivityForResult(AccountLanguageEditActivity::class.java, RequestCode.LANGUAGE,
                    arrayOf("selected"), arrayOf(lang ?: ""))
        }
        popupView.findViewById<View>(R.id.vFreeTime).setOnClickListener {
            // With no extras the trip time screen is a plain date-range picker.
            activity.startActivityForResult(GroupTripTimeActivity::class.java, RequestCode.TIME_RANGE)
        }
        popupView.findViewById<View>(R.id.vReset).setOnClickListener {
            area = null
            lang = null
            freeTimeStart = null
            freeTimeEnd = null
            gender = null
            level = null
            workTime = null
            isCar = null
            // Reset returns every condition to 不限, then reports and redraws once.
            notifyItemChanged()
        }
        popupView.findViewById<View>(R.id.vConfirm).setOnClickListener {
            // Confirm only calls the listener and leaves the popup shown; closing it is left to
            // dismissPopupWindow.
            listener?.onConfirmed()
        }

        // The popup is first drawn with empty option lists, then redrawn as each list arrives.
        resetContent()
        requestFilterOptions()
    }

    private fun requestFilterOptions() {
        // Both requests are bound to the activity's lifecycle and run only once, from
        // initPopupWindow.
        requester().queryGuideFilterLevelList()
                .requestSchedulers()
                .attach(activity.rx())
                .subscribe(object : SimpleObserver<List<GuideFilterLevelInfo>, GuideFilterLevelInfo>() {
                    override fun onSuccess(o: List<GuideFilterLevelInfo>) {
                        levelList.clear()
                        levelList.addAll(o)
                        resetContent()
                    }
                })
        requester().queryGuideFilterTimeList()
                .requestSchedulers()
                .attach(activity.rx())
                .subscribe(object : SimpleObserver<List<GuideFilterTimeInfo>, GuideFilterTimeInfo>() {
                    override fun onSuccess(o: List<GuideFilterTimeInfo>) {
                        workTimeList.clear()
                        workTimeList.addAll(o)
                        resetContent()
                    }
                })
    }

    private fun resetContent() {
        popupView.findViewById<TextView>(R.id.vArea).text = "地区：${area ?: "不限"}"
        popupView.findViewById<TextView>(R.id.vLanguage).text =
                "语言：${lang?.split(Regex(Candy.DOT_SEPARATOR))?.filter { it.isNotEmpty() }?.joinToString("、") ?: "不限"}"
        popupView.findViewById<TextView>(R.id.vFreeTime).text =
                if (freeTimeStart == null) "空闲时间：不限" else "空闲时间：$freeTimeStart 至 $freeTimeEnd"

        // Each group is rebuilt from the current fields on every redraw, so the highlight always
        // follows the stored choice.
        bindOptions(popupView.findViewById(R.id.layGender),
                listOf(Pair("不限", null), Pair("男", GuideInfo.GENDER_MALE), Pair("女", GuideInfo.GENDER_FEMALE)),
                gender) { gender = it }
        bindOptions(popupView.findViewById(R.id.layLevel),
                listOf(Pair<String, GuideFilterLevelInfo?>("不限", null)) + levelList.map { Pair(it.name ?: "", it) },
                levelList.firstOrNull { it.id == level?.id }) { level = it }
        bindOptions(popupView.findViewById(R.id.layWorkTime),
                listOf(Pair<String, GuideFilterTimeInfo?>("不限", null)) + workTimeList.map { Pair(it.tourTime ?: "", it) },
                workTimeList.firstOrNull { it.id == workTime?.id }) { workTime = it }
        // isCar is 1 for 提供车辆, 0 for 不提供车辆 and null for 不限.
        bindOptions(popupView.findViewById(R.id.layCar),
                listOf(Pair("不限", null), Pair("提供车辆", 1), Pair("不提供车辆", 0)),
                isCar) { isCar = it }
    }

    /**
     * Single choice among options; a tap selects the option and reports the change.
     */
    private fun <T> bindOptions(layout: TagFlowLayout, options: List<Pair<String, T?>>, selected: T?, onSelect: (T?) -> Unit) {
        layout.adapter = object : TagAdapter<Pair<String, T?>>(options) {
            override fun getView(parent: FlowLayout, position: Int, option: Pair<String, T?>): View {
                // The tag is inflated without a parent, so wrap-content params are set explicitly.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.flow_layout_tag_content, null)
                view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                val vText = view.findViewById<TextView>(R.id.vText)
                vText.text = option.first
                vText.gravity = Gravity.CENTER
                val padding = convertDpToPx(10f)
                // The vertical padding is a third of the horizontal, by integer division: 30 px
                // across gives 10 px above and below.
                vText.setPadding(padding, padding / 3, padding, padding / 3)
                // Matching uses ==, so the 不限 option, whose value is null, is highlighted whenever
                // selected is null.
                if (option.second == selected) {
                    vText.setTextColor(0xFFFFA100.toInt())
                    vText.setBackgroundResource(R.drawable.b_yellow_ffd100_stroke_shape)
                } else {
                    vText.setTextColor(0xFF666666.toInt())
                    vText.setBackgroundColor(0xFFF5F5F5.toInt())
                }
                view.setOnClickListener {
                    // A tap stores the option, then reports it and redraws every group. Tapping
                    // the chosen option again keeps it rather than clearing it.
                    onSelect(option.second)
                    notifyItemChanged()
                }
                return view
            }
        }
    }
}
