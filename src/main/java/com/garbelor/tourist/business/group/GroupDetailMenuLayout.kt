/*
 * Turns three tappable panels of an inflated menu into group actions: opening the group chat,
 * opening the trip detail on one of two screens, and showing a further menu dialog. Every click
 * handler reads the shared groupInfo property, so it must be assigned before any panel is tapped.
 */
package com.garbelor.tourist.business.group

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.business.trip.TripDetailActivity
import com.garbelor.tourist.business.trip.TripDetailImageActivity
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson

import io.rong.imlib.model.Conversation

class GroupDetailMenuLayout : RelativeLayout {

    /**
     * Read at tap time rather than at construction, so callers may assign it after the view is
     * built; a tap before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var groupInfo: GroupInfo

    /**
     * The only constructor requires an AttributeSet, as when inflated from XML; inflating with
     * this as root attaches the menu's children directly to this layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.group_detail_menu_layout, this)

        val lay_group_chat = findViewById<FrameLayout>(R.id.layGroupChat)
        // Ripple drawables need API 21, so older devices skip this and keep the background set in
        // XML.
        if (Build.VERSION.SDK_INT >= 21) {
            lay_group_chat.setBackgroundResource(R.drawable.black_ripple)
        }
        lay_group_chat.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                lay_group_chat.analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("群聊天"))
                // The map carries the group id, the GROUP conversation type's name and the group
                // name.
                lay_group_chat.startActivity(ConversationActivity::class.java, mapOf(
                        "targetId" to groupInfo.groupId,
                        "conversationType" to Conversation.ConversationType.GROUP.name,
                        "conversationTitle" to groupInfo.groupName
                ))
            }
        })

        val lay_group_trip = findViewById<FrameLayout>(R.id.layGroupTrip)
        if (Build.VERSION.SDK_INT >= 21) {
            lay_group_trip.setBackgroundResource(R.drawable.black_ripple)
        }
        lay_group_trip.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val travelType = groupInfo.travelType
                // A travelType matching neither constant falls through both branches, so the tap
                // opens nothing and sends no analytics event.
                if (travelType == GroupInfo.TRIP_TYPE_TEXT) {
                    lay_group_trip.analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("查看行程"))
                    // The whole group is serialized to JSON and "edit" goes as the string "true";
                    // the image branch sends an identical map.
                    lay_group_trip.startActivity(TripDetailActivity::class.java, mapOf(
                            "groupInfo" to lay_group_trip.toJson(groupInfo),
                            "edit" to "true"
                    ))
                } else if (travelType == GroupInfo.TRIP_TYPE_IMAGE) {
                    lay_group_trip.analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("查看行程"))
                    lay_group_trip.startActivity(TripDetailImageActivity::class.java, mapOf(
                            "groupInfo" to lay_group_trip.toJson(groupInfo),
                            "edit" to "true"
                    ))
                }
            }
        })

        val lay_group_more = findViewById<FrameLayout>(R.id.layGroupMore)
        if (Build.VERSION.SDK_INT >= 21) {
            lay_group_more.setBackgroundResource(R.drawable.black_ripple)
        }
        lay_group_more.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // A new dialog is built on every tap rather than reused.
                GroupDetailMenuDialog.Builder(context)
                        .setGroupInfo(groupInfo)
                        .create().show()
            }
        })
    }
}
