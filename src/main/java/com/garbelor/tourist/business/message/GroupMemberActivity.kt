/*
 * Shows the members of one Rong IM conversation, splits them into a guide grid and a tourist grid,
 * lists tourists who have not yet registered, and offers a switch for the conversation's
 * notification setting. onCreate builds the Conversation from intent extras, binds a separate
 * MemberAdapter to each grid, reads the notification setting and makes a first member request
 * without a banner. The title menu button and member-change bus events reload the lists with a
 * visible banner. requestMemberList zips three requests, fills the grids and labels inside the zip
 * combiner, and reports the result through a single reused Sneaker.
 */
package com.garbelor.tourist.business.message

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.isAlive
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.api.resp.MemberTouristGrayInfo
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.ExpandedRecyclerView
import com.garbelor.tourist.view.Sneaker
import com.garbelor.tourist.view.SwitchView
import com.garbelor.tourist.view.WrappableGridLayoutManager

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

class GroupMemberActivity : BaseActivity() {

    private var groupOwner: Long = 0

    /**
     * Built once in onCreate and shared by both adapters and every Rong IM call, so it must be
     * assigned before any request or switch callback runs.
     */
    private lateinit var c: Conversation
    private lateinit var guideMemberAdapter: MemberAdapter
    private lateinit var touristMemberAdapter: MemberAdapter

    @Suppress("NON_EXHAUSTIVE_WHEN")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_member_activity)
        // The owner id arrives as a decimal string extra and is parsed here; a missing or
        // non-numeric extra throws at this point, before any view is bound.
        groupOwner = intent.getStringExtra("groupOwner").toLong()
        c = Conversation().apply {
            // The extra is matched against enum names, so "GROUP" maps to GROUP; any other string,
            // or a missing extra, falls through to NONE.
            conversationType = when (intent.getStringExtra("conversationType")){
                Conversation.ConversationType.PRIVATE.name ->
                    io.rong.imlib.model.Conversation.ConversationType.PRIVATE
                Conversation.ConversationType.GROUP.name ->
                    io.rong.imlib.model.Conversation.ConversationType.GROUP
                else ->
                    io.rong.imlib.model.Conversation.ConversationType.NONE
            }
            targetId = intent.getStringExtra("targetId")
            conversationTitle = intent.getStringExtra("conversationTitle")
            // layTitle is nullable, so the title is only shown when the layout supplies a title
            // bar.
            layTitle?.title(conversationTitle)
        }
        // Both grids leave delete mode before the reload, so no delete badges linger over the
        // refreshed data.
        layTitle?.vMenu?.setOnClickListener {
            guideMemberAdapter.notifyMenuRestore()
            touristMemberAdapter.notifyMenuRestore()
            requestMemberList()
        }
        findViewById<ExpandedRecyclerView>(R.id.layGuides).run {
            // Five avatars per row.
            layoutManager = WrappableGridLayoutManager(context, 5)
            guideMemberAdapter = MemberAdapter().apply {
                coversation = c
                guide = true
            }
            adapter = guideMemberAdapter
            // The default empty list clears the grid until the first response arrives.
            guideMemberAdapter.set()
        }
        findViewById<ExpandedRecyclerView>(R.id.layTourist).run {
            layoutManager = WrappableGridLayoutManager(context, 5)
            touristMemberAdapter = MemberAdapter().apply {
                coversation = c
                guide = false
            }
            adapter = touristMemberAdapter
            touristMemberAdapter.set()
        }
        findViewById<TextView>(R.id.vGroupName).text = c.conversationTitle
        // The notification switch is wired before the member request starts, and that first
        // request passes mute, so opening the screen shows no banner.
        initRongIMConversationNotificationStatus()
        requestMemberList(true)
        // The content fades in through asyncTask, separately from the data loading.
        asyncTask(this, Runnable {
            anim(findViewById<LinearLayout>(R.id.layContent), R.anim.fade_in, 0)
        })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Only member-change events are handled here; they reload with the banner, because mute
        // defaults to false.
        when (event.act) {
            com.garbelor.tourist.Bus.CONVERSATION_MEMBER_CHANGED -> {
                requestMemberList()
            }
        }
    }

    @Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
    private fun requestMemberList(mute: Boolean = false) {
        if (!mute) {
            notifyRequestingMessageChange("更新成员数据中")
        }
        // zip emits only after all three requests have each emitted, and an error from any one of
        // them goes to the error consumer. The combiner performs all view updates itself; the
        // empty string it returns is never read by the subscriber.
        Observable.zip(
                requester(this).queryGroupMemberGuideList(c.targetId)
                        .requestSchedulers().attach(this),
                requester(this).queryGroupMemberTouristList(c.targetId)
                        .requestSchedulers().attach(this),
                requester(this).queryGroupMemberTouristGrayList(c.targetId)
                        .requestSchedulers().attach(this),
                Function3<GuideInfo, GuideInfo, MemberTouristGrayInfo, String> {
                    // The views change only when all three responses pass Candy.assertRespCode.
                    // Otherwise nothing is updated, yet the success banner still appears, because
                    // the combiner still returns normally.
                    objGuideList: GuideInfo, objTouristList: GuideInfo, objTouristGrayList: MemberTouristGrayInfo ->
                    if (Candy.assertRespCode(objGuideList) && Candy.assertRespCode(objTouristList) && Candy.assertRespCode(objTouristGrayList)) {
                        (objGuideList.extraReal() as GuideInfo).guideList.run {
                            guideMemberAdapter.set(this)
                            // The count is added only for a non-empty list: 3 guides give "导游(3)",
                            // and no guides give "导游".
                            findViewById<TextView>(R.id.vGuidesTip).text = "导游${if (this.isEmpty()) "" else "($size)"}"
                        }
                        (objTouristList.extraReal() as GuideInfo).visitorList.run {
                            touristMemberAdapter.set(this)
                            findViewById<TextView>(R.id.vTouristTip).text = "游客${if (this.isEmpty()) "" else "($size)"}"
                            // This relies on the guide adapter having been filled at the guide
                            // step just above, so its itemCount is current. For example, 3 guides
                            // and 7 tourists give "全部群成员(10)", and the suffix is dropped only when
                            // both lists are empty.
                            findViewById<TextView>(R.id.vAllMember).text = "全部群成员${if (isEmpty() && guideMemberAdapter.itemCount == 0) "" else "(${size + guideMemberAdapter.itemCount})"}"
                        }
                        (objTouristGrayList.extraReal() as List<MemberTouristGrayInfo>).apply {
                            // The whole pending-tourist section (title, divider and details) is
                            // shown or hidden as one unit. Each entry's toString is placed on its
                            // own line.
                            if (this.isNotEmpty()) {
                                findViewById<TextView>(R.id.vGrayTourist).text = "待注册游客($size)"
                                findViewById<TextView>(R.id.vGrayTouristInfo).text = joinToString("\n")
                                findViewById<TextView>(R.id.vGrayTourist).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.vGrayLine).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.vGrayTouristInfo).visibility = View.VISIBLE
                            } else {
                                findViewById<TextView>(R.id.vGrayTourist).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.vGrayLine).visibility = View.GONE
                                findViewById<TextView>(R.id.vGrayTouristInfo).visibility = View.GONE
                            }
                        }
                    }
                    ""
                }
        ).subscribe(Consumer {
            if (!mute)
                // The success banner dismisses itself and shows the success icon on a white
                // background with dark text.
                notifyRequestingMessageChange("成员数据已更新", true, R.mipmap.sneaker_success, Color.WHITE, 0xFF1F1F1F.toInt())
        }, Consumer {
            if (!mute)
                // On failure the message tells a missing network apart from other errors, using a
                // red background with white text.
                notifyRequestingMessageChange(if (Candy.hasNetwork()) "成员数据请求失败" else "暂无网络环境", true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
        })
    }

    private fun initRongIMConversationNotificationStatus() {
        // Reads the stored setting for this conversation type and target id.
        RongIMClient.getInstance().getConversationNotificationStatus(c.conversationType, c.targetId, object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>(){
            override fun onSuccess(p0: Conversation.ConversationNotificationStatus?) {
                // The switch is on only for NOTIFY; any other status, including null, leaves it
                // off.
                findViewById<SwitchView>(R.id.vNotificationStatus).isOpened = p0 == Conversation.ConversationNotificationStatus.NOTIFY
                // The fade-in runs on both success and error, so the switch becomes visible either
                // way.
                asyncTask(this@GroupMemberActivity, Runnable {
                    anim(findViewById<SwitchView>(R.id.vNotificationStatus), R.anim.fade_in, 0)
                })
            }
            override fun onError(p0: RongIMClient.ErrorCode?) {
                asyncTask(this@GroupMemberActivity, Runnable {
                    anim(findViewById<SwitchView>(R.id.vNotificationStatus), R.anim.fade_in, 0)
                })
            }
        })
        // The switch position is finally decided by the server result. Each toggle shows a
        // spinning loader, sends the new status and, when the callback arrives, sets the switch to
        // the status that actually holds.
        findViewById<SwitchView>(R.id.vNotificationStatus).setOnStateChangedListener(object : SwitchView.OnStateChangedListener{
            override fun toggleToOn(view: SwitchView?) {
                findViewById<ImageView>(R.id.vLoading1).run {
                    visibility = View.VISIBLE
                    (drawable!! as AnimationDrawable).start()
                }
                asyncTask(this@GroupMemberActivity, Runnable {
                    // Turning the switch on asks for NOTIFY.
                    RongIMClient.getInstance().setConversationNotificationStatus(c.conversationType, c.targetId, Conversation.ConversationNotificationStatus.NOTIFY, object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        override fun onSuccess(p0: Conversation.ConversationNotificationStatus?) {
                            // The callback can arrive after the screen has closed, so views are
                            // touched only while the activity is still alive.
                            if (isAlive(this@GroupMemberActivity)) {
                                findViewById<SwitchView>(R.id.vNotificationStatus).toggleSwitch(true)
                                findViewById<ImageView>(R.id.vLoading1).run {
                                    (drawable!! as AnimationDrawable).stop()
                                    visibility = View.INVISIBLE
                                }
                            }
                        }
                        override fun onError(p0: RongIMClient.ErrorCode?) {
                            if (isAlive(this@GroupMemberActivity)) {
                                // On failure the switch goes back to off, the state before the
                                // toggle.
                                findViewById<SwitchView>(R.id.vNotificationStatus).toggleSwitch(false)
                                findViewById<ImageView>(R.id.vLoading1).run {
                                    (drawable!! as AnimationDrawable).stop()
                                    visibility = View.INVISIBLE
                                }
                            }
                        }
                    })
                })
            }
            // This mirrors toggleToOn: it asks for DO_NOT_DISTURB, settles off on success and
            // returns to on after an error.
            override fun toggleToOff(view: SwitchView?) {
                findViewById<ImageView>(R.id.vLoading1).run {
                    visibility = View.VISIBLE
                    (drawable!! as AnimationDrawable).start()
                }
                asyncTask(this@GroupMemberActivity, Runnable {
                    RongIMClient.getInstance().setConversationNotificationStatus(c.conversationType, c.targetId, Conversation.ConversationNotificationStatus.DO_NOT_DISTURB, object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        override fun onSuccess(p0: Conversation.ConversationNotificationStatus?) {
                            if (isAlive(this@GroupMemberActivity)) {
                                findViewById<SwitchView>(R.id.vNotificationStatus).toggleSwitch(false)
                                findViewById<ImageView>(R.id.vLoading1).run {
                                    (drawable!! as AnimationDrawable).stop()
                                    visibility = View.INVISIBLE
                                }
                            }
                        }
                        override fun onError(p0: RongIMClient.ErrorCode?) {
                            if (isAlive(this@GroupMemberActivity)) {
                                findViewById<SwitchView>(R.id.vNotificationStatus).toggleSwitch(true)
                                findViewById<ImageView>(R.id.vLoading1).run {
                                    (drawable!! as AnimationDrawable).stop()
                                    visibility = View.INVISIBLE
                                }
                            }
                        }
                    })
                })
            }
        })
    }

    /**
     * One banner per screen, so each step of a request updates the same banner instead of stacking
     * new ones.
     */
    private var requestSneaker: Sneaker? = null

    /**
     * While a banner is showing, it is updated in place with the new icon, message and colours.
     * For example, the loading "更新成员数据中" banner becomes the auto-dismissing success banner. Once
     * no banner is showing, a fresh one is built with a loading indicator.
     */
    private fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false, resultResId: Int? = null, backgroundColor: Int = Color.WHITE, txtColor: Int = 0xFF1F1F1F.toInt()) {
        if (requestSneaker != null && requestSneaker!!.isShowing) {
            requestSneaker!!.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
            return
        }
        requestSneaker = Sneaker.with(this)
                .setMessage(message)
                .setBackgroundColor(backgroundColor)
                .setContentTextColor(txtColor)
                .setLoading(true)
                .create()
        requestSneaker!!.show()
    }

    /**
     * Holds one list of member entries for a single grid and draws an avatar and name for each.
     */
    class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        lateinit var coversation: Conversation
        var guide = false
        /**
         * Delete mode belongs to one adapter instance, so the guide grid and the tourist grid
         * toggle it independently.
         */
        private var deleteFunAble = false

        /**
         * Turns delete mode off and redraws every item so all delete badges hide.
         */
        fun notifyMenuRestore() {
            deleteFunAble = false
            notifyDataSetChanged()
        }

        private val dataList = ArrayList<GuideInfo>()
        /**
         * Replaces the contents as a whole by copying the entries into this adapter's own list.
         * With no argument, it empties the grid.
         */
        fun set(sourceList: List<GuideInfo> = ArrayList()) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.conversation_member_list_content, parent, false)
            return ViewHolder(view)
        }

        /**
         * The cast holds because onCreateViewHolder returns only this ViewHolder type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Declared inner so a click can flip the owning adapter's delete mode and redraw it.
         */
        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vDisplayName: TextView = itemView.findViewById<TextView>(R.id.vDisplayName)
            var vAvatar: ImageView = itemView.findViewById<ImageView>(R.id.vAvatar)
            var vDelete: View = itemView.findViewById<View>(R.id.vDelete)
            lateinit var p: GuideInfo
            var pos: Int = -1
            init {
                // p is assigned by refresh during binding, before the item can be tapped. An entry
                // with userId -2 toggles delete mode and redraws the grid; taps on -1 and on
                // regular ids have no effect here.
                itemView.setOnClickListener {
                    p.run {
                        if (userId != -1L) {
                            if (userId == -2L) {
                                deleteFunAble = !deleteFunAble
                                notifyDataSetChanged()
                            }
                        }
                    }
                }
                // The delete badge only consumes clicks; it has no action of its own
                vDelete.setOnClickListener { }
            }

            fun refresh(guideInfo: GuideInfo, position: Int) {
                pos = position
                p = guideInfo.apply {
                    // The badge is shown only in delete mode, for real (positive) ids, and never
                    // for the signed-in user. For example, in delete mode with current user 42,
                    // entries 57 and 88 get badges while 42, -1 and -2 do not. A signed-in user is
                    // required here, because currentUser is dereferenced with !!.
                    vDelete.visibility = if (deleteFunAble && userId > 0 && userId != App.get().currentUser!!.userId) View.VISIBLE else View.GONE
                    vDisplayName.text = displayName()
                    // Negative ids mark the add (-1) and remove (-2) tiles, which use fixed
                    // images. Every other entry loads its icon as a circle, with a default picture
                    // while loading or when the load fails.
                    when (userId) {
                        -1L ->
                            Glide.with(vAvatar.context).load(R.mipmap.conversation_member_add).apply(GlideOptions.Origin).into(vAvatar)
                        -2L ->
                            Glide.with(vAvatar.context).load(R.mipmap.conversation_member_remove).apply(GlideOptions.Origin).into(vAvatar)
                        else ->
                            icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
                    }
                }
            }
        }
    }
}
