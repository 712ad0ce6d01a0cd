/*
 * Shows the detail page of one tour group, named by the "groupId" intent extra, and lets the user
 * open the meeting-point map, safety notice, identification code dialog and carry-item checklist.
 * onCreate sets up the scroll-driven title fade and the click handlers, then calls
 * requestQueryGroupInfo. That method fetches the group, and its onSuccess fills every view from
 * the returned GroupInfo, parsing the location, contact, guide and notice fields from JSON
 * strings. The same fetch runs again on a GROUP_INFO_CHANGED bus event. The carry-item list in
 * inputCarryNoticeUIs is seeded from a saved per-group copy or from the server notice, sent to
 * GroupCarryNoticeActivity as JSON, and replaced and saved from that activity's result.
 */
package com.garbelor.tourist.business.group

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.anim
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.calendar
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.ColorEvaluator
import com.garbelor.tourist.view.RatioImageView
import com.garbelor.tourist.view.ScrollView2

/**
 * The content area and group menu stay hidden until the first successful load, so the filled page
 * appears all at once after onSuccess.
 */
class GroupDetailActivity : BaseActivity() {

    /**
     * Pixel height of the cover header, set once in onCreate; the scroll listener treats 0 as not
     * yet known and skips the fade.
     */
    private var headerHeight: Int = 0

    private val colorEvaluator = ColorEvaluator()

    /**
     * Carry-item rows, each with a select flag. Only selected rows appear in vCarryNotice, but the
     * whole list, selected or not, is passed to and saved from the checklist screen.
     */
    private var inputCarryNoticeUIs: MutableList<CarryNoticeUIEntity> = arrayListOf()

    /**
     * Read from the intent on every fetch. It also builds the storage key
     * "detailSelfCarryInfo#<groupId>", so saved carry selections are kept apart per group.
     */
    private lateinit var groupId: String

    /**
     * Assigned only in onSuccess. As a lateinit property it throws if read before the first
     * successful load, so the code and address handlers rely on that load having happened.
     */
    private lateinit var gi: GroupInfo

    /**
     * Shared by the address icon and text. It parses gi.startLocation again on each tap and gives
     * up silently when the location is empty, malformed or lacks coordinates.
     */
    private val addressMapListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // The return inside the elvis leaves onClick itself, not just the try, so an empty
            // startLocation opens nothing.
            val gatherInfo = try {
                this@GroupDetailActivity.fromJson(
                    this@GroupDetailActivity.gi.startLocation?.takeIf { it.isNotEmpty() } ?: return,
                    GatherAddressEntity::class.java
                )
            } catch (parseError: Exception) {
                parseError.printStackTrace()
                return
            }
            // This is the same rule onSuccess applies to the icon: both lat and lng must be
            // non-empty, or the icon is INVISIBLE and a tap on the text does nothing.
            if (gatherInfo.lat.isNullOrEmpty() || gatherInfo.lng.isNullOrEmpty()) return

            analyticsOnEvent(
                this@GroupDetailActivity,
                "main_group_operating_id",
                arrayOf("operating"),
                arrayOf("查看集合地点")
            )

            this@GroupDetailActivity.startActivity(
                GroupDetailMapActivity::class.java,
                mapOf(
                    "addressTitle" to gatherInfo.name,
                    "lat" to (gatherInfo.lat ?: "0"),
                    "lng" to (gatherInfo.lng ?: "0"),
                )
            )
        }
    }

    // region 生命周期

    override fun onCreate(savedInstanceState: Bundle?) {
        // Every listener is attached before requestQueryGroupInfo, which is called last.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_detail_activity)

        // Fixed header height, used as the scroll distance over which the title bar fades in.
        headerHeight = convertDpToPx(this, 300f)

        // The underline and status bar placeholder start fully transparent, so the title bar sits
        // invisibly over the cover until the user scrolls.
        layTitle?.findViewById<View>(R.id.vUnderline)?.alpha = 0f
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)
            ?.setBackgroundResource(R.drawable.fit_title_status_shadow)
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = 0f
        findViewById<ScrollView2>(R.id.layScroll)
            .setOnScrollListener(object : ScrollView2.OnScrollListener {
                override fun onScroll(scrollY: Int) {
                    // layTitle has height 0 before its first layout pass. Returning here also
                    // avoids dividing by zero below.
                    if (headerHeight == 0 || layTitle!!.height == 0) return
                    // Alpha grows linearly over headerHeight minus the title height. With
                    // headerHeight 900 and a 150 px title, scrollY 375 gives 375 / 750 = 0.5, and
                    // any scrollY of 750 or more gives 1.
                    val alpha = if (scrollY < headerHeight - layTitle!!.height) {
                        scrollY.toFloat() / (headerHeight - layTitle!!.height)
                    } else {
                        1f
                    }.run { if(this < 0) 0f else this }
                    layTitle?.run {
                        // Blends from 0x00ffffff, which is white with zero alpha, to -1, which is
                        // opaque white as an ARGB int. The bar is solid white by the end of the
                        // header.
                        setBackgroundColor(colorEvaluator.evaluate(alpha, 0x00ffffff, -1))
                    }
                    layTitle?.findViewById<View>(R.id.vUnderline)?.alpha = alpha
                    layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = alpha
                }
            })

        // Both are revealed in onSuccess once the data is filled in, so empty fields are never
        // shown.
        findViewById<GroupDetailMenuLayout>(R.id.layGroupMenu).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layContent).visibility = View.GONE

        findViewById<TextView>(R.id.vDestinationTip).text =
            AlignedTextUtils.justifyString("目的地", 4)
        findViewById<TextView>(R.id.vGuidesTip).text =
            AlignedTextUtils.justifyString("联系导游", 5)

        findViewById<LinearLayout>(R.id.laySafetyNotice).setOnClickListener {
            analyticsOnEvent(
                this,
                "main_group_operating_id",
                arrayOf("operating"),
                arrayOf("查看安全须知")
            )
            startActivity(
                GroupSafetyNoticeActivity::class.java
            )
        }

        // LinkMovementMethod lets the ClickableSpans set in onSuccess receive taps, and the
        // transparent highlight keeps a tapped span from being shaded.
        findViewById<TextView>(R.id.vContacts).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.vContacts).movementMethod = LinkMovementMethod.getInstance()

        findViewById<TextView>(R.id.vGuides).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.vGuides).movementMethod = LinkMovementMethod.getInstance()

        findViewById<ImageView>(R.id.vGatherAddressIcon).setOnClickListener(addressMapListener)
        findViewById<TextView>(R.id.vGatherAddress).setOnClickListener(addressMapListener)

        // Requires a loaded gi with a non-null identificationCode, which is the value the dialog
        // is built from.
        findViewById<TextView>(R.id.vCode).setOnClickListener {
            analyticsOnEvent(
                this,
                "main_group_operating_id",
                arrayOf("operating"),
                arrayOf("识别码展示")
            )
            GroupDetailQRCodeDialog.Builder(this)
                .setValue(gi.identificationCode!!)
                .create()
                .show()
        }

        findViewById<LinearLayout>(R.id.layCarryNotice).setOnClickListener {
            analyticsOnEvent(
                this,
                "main_group_operating_id",
                arrayOf("operating"),
                arrayOf("查看携带物品须知")
            )
            // The whole list, unselected rows included, is serialized so the checklist screen can
            // restore every check state. The edited list comes back in onActivityResult under the
            // same "carryNotices" key.
            startActivityForResult(
                GroupCarryNoticeActivity::class.java,
                RequestCode.CARRY_NOTICES,
                arrayOf("carryNotices"),
                arrayOf(toJson(inputCarryNoticeUIs))
            )
        }

        // First load. The same method is reused for refreshes from the event bus.
        requestQueryGroupInfo()
    }

    // endregion

    // region 请求

    // 请求获取团队信息
    private fun requestQueryGroupInfo() {
        // Re-read on each call. A missing extra makes !! throw, so this screen must always be
        // started with "groupId".
        groupId = intent.getStringExtra("groupId")!!
        requester(this)
            .queryGroupInfo(groupId)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                override fun onSuccess(o: GroupInfo) {
                    // The response carries the group in its nested groupInfo field, and everything
                    // below reads from gi, not from o.
                    gi = o.groupInfo
                    layTitle?.title(gi.groupName)
                    gi.groupIcon.asImageInto(
                        findViewById<RatioImageView>(R.id.vCover),
                        GlideOptions.CenterCrop,
                        R.mipmap.default_avatar_group
                    )
                    findViewById<TextView>(R.id.vCode)
                        .text = gi.identificationCode
                    // The start and end calendars feed only the day count in brackets; the shown
                    // dates come from formatting the raw times as yyyy-MM-dd.
                    val s = calendar(gi.startTime)
                    val e = calendar(gi.endTime)
                    findViewById<TextView>(R.id.vTripTime)
                        .text = "出发 ${gi.startTime.convertToTimeInfo("yyyy-MM-dd")}\n" +
                            "结束 ${gi.endTime.convertToTimeInfo("yyyy-MM-dd")} (共${Candy.timeInterval(s, e)}日)"

                    findViewById<TextView>(R.id.vGatherTime)
                        .text = gi.meetingTime.convertToTimeInfo()
                    // A malformed startLocation is caught and leaves the address views unchanged.
                    // The icon visibility follows the same lat/lng rule as addressMapListener.
                    try {
                        if (!gi.startLocation.isNullOrEmpty()) {
                            val gatherAddress = fromJson(gi.startLocation!!, GatherAddressEntity::class.java)
                            findViewById<ImageView>(R.id.vGatherAddressIcon).visibility = if (gatherAddress.lat.isNullOrEmpty() || gatherAddress.lng.isNullOrEmpty()) {
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                            findViewById<TextView>(R.id.vGatherAddress)
                                .text = gatherAddress.name
                        }
                    } catch (parseError: Exception) {
                        parseError.printStackTrace()
                    }
                    // Like the start location, a missing or malformed endLocation only leaves the
                    // destination blank. The rest of onSuccess still runs.
                    try {
                        if (!gi.endLocation.isNullOrEmpty()) {
                            val destinationList: List<DestinationEntity> = fromJson(
                                gi.endLocation!!,
                                object : TypeToken<List<DestinationEntity>>() {}.type
                            )
                            findViewById<TextView>(R.id.vDestination).text = destinationList.joinToString(" ")
                        }
                    } catch (parseError: Exception) {
                        parseError.printStackTrace()
                    }

                    if (!gi.contacts.isNullOrEmpty()) {
                        val contacts: List<ContactEntity> = fromJson(
                            gi.contacts!!,
                            object : TypeToken<List<ContactEntity>>() {}.type
                        )
                        // Each contact's text is its toString, and entries are joined by newlines;
                        // each span covers exactly one entry. For example, entries "A 1" and "Bee
                        // 2" give "A 1\nBee 2", with spans 0 to 3 and 4 to 9.
                        val c = SpannableStringBuilder(contacts.joinToString("\n"))
                        var idx = 0
                        for (i in 0 until contacts.size) {
                            c.setSpan(object : ClickableSpan() {
                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.color = 0xFF4FA1DB.toInt()
                                    ds.isUnderlineText = false
                                }
        
                                // Opens the dialer with this contact's contact_phone filled in;
                                // ACTION_DIAL does not place the call itself.
                                override fun onClick(view: View) {
                                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contacts[i].contact_phone)).run {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(this)
                                    }
                                }
                            }, idx, idx + contacts[i].toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // Moves past the entry and its newline separator. Offsets line up only
                            // because the span length uses the same toString that joinToString
                            // used to build the text.
                            idx += contacts[i].toString().length + "\n".length
                        }
                        findViewById<TextView>(R.id.vContacts)
                            .text = c
                    }

                    // Guides use the same span layout as contacts, with guide_phone as the number
                    // dialed.
                    if (!gi.guides.isNullOrEmpty()) {
                        val guides: List<GuideEntity> = fromJson(
                            gi.guides!!,
                            object : TypeToken<List<GuideEntity>>() {}.type
                        )
                        val c = SpannableStringBuilder(guides.joinToString("\n"))
                        var idx = 0
                        for (i in 0 until guides.size) {
                            c.setSpan(object : ClickableSpan() {
                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.color = 0xFF4FA1DB.toInt()
                                    ds.isUnderlineText = false
                                }
        
                                override fun onClick(view: View) {
                                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + guides[i].guide_phone)).run {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(this)
                                    }
                                }
                            }, idx, idx + guides[i].toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            idx += guides[i].toString().length + "\n".length
                        }
                        findViewById<TextView>(R.id.vGuides)
                            .text = c
                    }

                    // The destination notice layout keeps its layout-defined visibility unless
                    // destinationInfo is non-empty and parses.
                    try {
                        val destinationList = gi.groupNotice?.destinationInfo
                        if (!destinationList.isNullOrEmpty()) {
                            findViewById<GroupDetailDestinationNoticeLayout>(R.id.layDestinationNotice)
                                .set(fromJson(destinationList, object : TypeToken<List<DestinationEntity>>() {}.type))
                            findViewById<GroupDetailDestinationNoticeLayout>(R.id.layDestinationNotice)
                                .visibility = View.VISIBLE
                        }
                    } catch (parseError: Exception) {
                        parseError.printStackTrace()
                    }

                    // 个人携带物品
                    val  selfCarryInfo = spReadString("group", "detailSelfCarryInfo#${groupId}")
                    // A non-empty saved list for this group, written in onActivityResult, wins
                    // over the server carry notice, so the user's own selections survive reloads.
                    if (selfCarryInfo.isNotEmpty()) {
                        inputCarryNoticeUIs = fromJson(
                            selfCarryInfo,
                            object : TypeToken<List<CarryNoticeUIEntity>>() {}.type
                        )

                        findViewById<TextView>(R.id.vCarryNotice).run {
                            text = inputCarryNoticeUIs.filter { it.select }.joinToString("\n")
                            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
                        }
                    } else {
                        // With nothing saved, rows are built from the server carryInfo. A row
                        // starts selected only when instructions_state is exactly the string
                        // "true".
                        gi.groupNotice
                            ?.carryInfo
                            ?.let {
                                val carryNotices: List<CarryNoticeEntity> = it.fromJson(
                                    it,
                                    object : TypeToken<List<CarryNoticeEntity>>() {}.type
                                )
                                // Reset before adding, so a refresh from the bus does not append
                                // to rows from an earlier load.
                                inputCarryNoticeUIs = arrayListOf()
                                carryNotices.forEach { c ->
                                    inputCarryNoticeUIs.add(
                                        CarryNoticeUIEntity(
                                        c.instructions_name
                                    ).apply { select = c.instructions_state == true.toString() }
                                    )
                                }
                                findViewById<TextView>(R.id.vCarryNotice).run {
                                    text = inputCarryNoticeUIs.filter { it.select }.joinToString("\n")
                                    visibility =
                                        if (text.isNullOrEmpty()) {
                                            View.GONE
                                        } else {
                                            View.VISIBLE
                                        }
                                }
                            }
                    }

                    // The fade-in of the content is passed to asyncTask as a lambda rather than
                    // run inline here.
                    this@GroupDetailActivity.asyncTask({ findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0) })

                    // The menu gets the loaded group before it becomes visible.
                    findViewById<GroupDetailMenuLayout>(R.id.layGroupMenu)
                        .run {
                            groupInfo = gi
                            visibility = View.VISIBLE
                        }
                }
            }.ui(ReqUi().toast()))
    }

    // endregion

    // region 事件处理

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        // GROUP_INFO_CHANGED refetches and redraws the whole page, including re-reading the saved
        // carry list.
        when (event.act) {
            Bus.GROUP_INFO_CHANGED -> {
                requestQueryGroupInfo()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only CARRY_NOTICES is handled. A cancelled result or an empty extra leaves both the
        // current list and its saved copy unchanged.
        when (requestCode) {
            RequestCode.CARRY_NOTICES -> {
                if (resultCode == Activity.RESULT_OK) {
                    val result = data?.getStringExtra("carryNotices")
                    if (!result.isNullOrEmpty()) {
                        // The returned list replaces the current one, updates the selected-item
                        // text and is saved under this group's key, which the next onSuccess reads
                        // first.
                        inputCarryNoticeUIs = fromJson(
                            result,
                            object : TypeToken<List<CarryNoticeUIEntity>>() {}.type
                        )
                        findViewById<TextView>(R.id.vCarryNotice).run {
                            text = inputCarryNoticeUIs.filter { it.select }.joinToString("\n")
                            visibility = if (findViewById<TextView>(R.id.vCarryNotice).text.isNullOrEmpty()) View.GONE else View.VISIBLE
                        }

                        // 存储携带清单
                        spWrite("group", "detailSelfCarryInfo#${groupId}", this.toJson(inputCarryNoticeUIs))
                    }
                }
            }
        }
    }

    // endregion

}
