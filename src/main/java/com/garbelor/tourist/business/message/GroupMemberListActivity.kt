/*
 * Lets the user pick members of a group from a list fetched by group id, and returns the chosen
 * members as JSON in the activity result. onCreate wires the confirm menu, the select-all toggle
 * and the RecyclerView, then reads groupId and requests the member list. The response fills the
 * adapter, applying an optional "defaultSelected" JSON preselection matched by userId. The adapter
 * owns dataList and each item's select flag. Row clicks flip that flag and call back into the
 * activity, which refreshes the select-all label and the selected count in vTip.
 */
package com.garbelor.tourist.business.message

import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.compatGetDrawable
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.SpaceItemDecoration

import jp.wasabeef.recyclerview.animators.FadeInAnimator

class GroupMemberListActivity : BaseActivity() {

    private lateinit var groupId: String
    private lateinit var groupMemberAdapter: GroupMemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_member_list_activity)

        // Confirm returns only the selected entries, as a JSON list under the key "result". With
        // none selected it shows a toast and the screen stays open.
        layTitle!!.vMenu!!.setOnClickListener {
            val result = groupMemberAdapter.dataList.filter { it.select }
            if (result.isEmpty()) {
                toast("请勾选至少1位团成员")
            } else {
                setResultAndFinish(arrayOf("result"), arrayOf(toJson(result)))
            }
        }

        findViewById<TextView>(R.id.laySelectAll).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setBackgroundResource(R.drawable.white_ripple)
            setOnClickListener {
                // The toggle decides by current state: if every row is selected it clears them
                // all, otherwise, even with one row unselected, it selects them all.
                if (groupMemberAdapter.isAllSelected()) {
                    groupMemberAdapter.unselectAll()
                    notifySelectAllStateChanged(false)
                } else {
                    groupMemberAdapter.selectAll()
                    notifySelectAllStateChanged(true)
                }
            }
        }

        findViewById<RecyclerView>(R.id.vRecycler).apply {
            itemAnimator = FadeInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(0.5f).setSpaceColor(ContextCompat.getColor(context, R.color.divide_line)))
            layoutManager = LinearLayoutManager(context)
            // The adapter is assigned here, before the request starts, so the select-all handler
            // and row callbacks can use it.
            groupMemberAdapter = GroupMemberAdapter().apply {
                cb = object : GroupMemberAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, pi: GuideInfo, position: Int) {
                        // A single row click can complete or break the full selection, so the
                        // select-all state is recomputed after every toggle.
                        if (groupMemberAdapter.isAllSelected()) notifySelectAllStateChanged(true)
                        else notifySelectAllStateChanged(false)

                        this@GroupMemberListActivity.findViewById<TextView>(R.id.vTip).text = "请选择团成员(${groupMemberAdapter.dataList.filter { it.select }.size})"
                    }
                }
            }
            adapter = groupMemberAdapter
        }

        // groupId must be supplied as an intent extra before the request below is made.
        groupId = intent.getStringExtra("groupId")
        requestQueryGroupMemberTouristList()
    }

    private fun requestQueryGroupMemberTouristList() {
        requester().queryGroupMemberTouristList(groupId)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                override fun onSuccess(o: GuideInfo) {
                    val defaultSelected = arrayListOf<GuideInfo>()
                    // The preselection extra is optional. When it is absent the list stays empty,
                    // which set() treats as selecting every member.
                    intent.getStringExtra("defaultSelected")?.let { json ->
                        defaultSelected.addAll(json.fromJson(json, object : TypeToken<List<GuideInfo>>() {}.type))
                    }
                    groupMemberAdapter.set(o.visitorList, defaultSelected)
                    // Select-all shows as checked when there is no preselection or when the counts
                    // match, for example 5 visitors and 5 preselected entries. The comparison uses
                    // sizes only, not userIds.
                    notifySelectAllStateChanged(o.visitorList.size == defaultSelected.size || defaultSelected.isEmpty())
                    // This overwrites the count just written by notifySelectAllStateChanged. It
                    // uses defaultSelected.size, so 3 preselected entries of which 2 match still
                    // show 3.
                    findViewById<TextView>(R.id.vTip).text = "请选择团成员(${if (defaultSelected.isEmpty()) o.visitorList.size else defaultSelected.size})"
                    // The content fades in only after the adapter has been filled.
                    asyncTask(Runnable {
                        findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0)
                    })
                }
            })
    }

    /**
     * Syncs the select-all checkbox icon and label with the given state, then counts the selected
     * rows in dataList for the tip text.
     */
    fun notifySelectAllStateChanged(selectedAll: Boolean) {
        findViewById<TextView>(R.id.laySelectAll).setCompoundDrawables(null, null, compatGetDrawable(if (selectedAll) R.mipmap.checkbox_selected else R.mipmap.checkbox_normal), null)
        findViewById<TextView>(R.id.laySelectAll).text = if (selectedAll) "取消全选" else "全选"
        findViewById<TextView>(R.id.vTip).text = "请选择团成员(${groupMemberAdapter.dataList.filter { it.select }.size})"
    }

    class GroupMemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var cb: OnItemClickListener? = null

        val dataList = arrayListOf<GuideInfo>()

        /**
         * The GuideInfo objects are the same references held in dataList. Flags are only ever set
         * to true here, so an object already marked selected stays selected whatever the
         * preselection says.
         */
        fun set(stayInfoList: List<GuideInfo>, defaultSelected: List<GuideInfo> = arrayListOf()) {
            dataList.clear()
            dataList.addAll(stayInfoList)
            // Without a preselection every member starts selected
            if (defaultSelected.isEmpty())
                stayInfoList.forEach { it.select = true }
            else
                stayInfoList.forEach { info -> defaultSelected.find { info.userId == it.userId }?.let { info.select = true } }
            notifyDataSetChanged()
        }

        fun selectAll() {
            dataList.forEach { it.select = true }
            notifyDataSetChanged()
        }

        fun unselectAll() {
            dataList.forEach { it.select = false }
            notifyDataSetChanged()
        }

        /**
         * On an empty dataList all() returns true, so an empty list counts as fully selected.
         */
        fun isAllSelected(): Boolean {
            return dataList.all { it.select }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_member_content, parent, false))
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        interface OnItemClickListener {
            fun onItemClick(view: View, pi: GuideInfo, position: Int)
        }

        /**
         * The holder is inner so its click handler can reach the adapter's cb.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var pos: Int = 0
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vState = itemView.findViewById<ImageView>(R.id.vState)

            /**
             * pi and pos are rebound in refresh each time the holder is reused, so a click always
             * acts on the currently bound item.
             */
            lateinit var pi: GuideInfo

            init {
                // A click flips the flag on the shared GuideInfo and redraws only this row's
                // checkbox, without notifying the adapter. The activity then updates the header
                // through cb.
                itemView.setOnClickListener {
                    pi.select = !pi.select
                    vState.setImageResource(if (pi.select) R.mipmap.checkbox_selected else R.mipmap.checkbox_normal)
                    cb?.onItemClick(itemView, pi, pos)
                }
            }

            fun refresh(guideInfo: GuideInfo, position: Int) {
                pi = guideInfo
                pos = position

                pi.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
                vDisplayName.text = pi.displayName()
                vState.setImageResource(if (pi.select) R.mipmap.checkbox_selected else R.mipmap.checkbox_normal)
            }
        }

    }

}
