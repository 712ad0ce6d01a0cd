/*
 * Shows a read-only list of group members that arrives as a JSON string in the intent extra
 * "personInfoList". onCreate first sets up the RecyclerView with a fade-in animator, a half-unit
 * divider in the divide_line colour and a vertical linear layout. It then parses the extra into a
 * List<GuideInfo> and hands it to GroupMemberAdapter. The adapter copies the list and sets
 * selection flags, and each row shows the member's avatar and display name.
 */
package com.garbelor.tourist.business.message

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.SpaceItemDecoration

import jp.wasabeef.recyclerview.animators.FadeInAnimator

class GroupMemberListReadonlyActivity : BaseActivity() {

    private lateinit var groupMemberAdapter: GroupMemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_member_list_readonly_activity)
        findViewById<RecyclerView>(R.id.vRecycler).run {
            itemAnimator = FadeInAnimator()
            addItemDecoration(SpaceItemDecoration(context)
                .setSpace(0.5f)
                .setSpaceColor(ContextCompat.getColor(context, R.color.divide_line)))
            layoutManager = LinearLayoutManager(context)
            groupMemberAdapter = GroupMemberAdapter()
            adapter = groupMemberAdapter
        }
        val personInfoList: List<GuideInfo> = fromJson(intent.getStringExtra("personInfoList")!!,
            object : TypeToken<List<GuideInfo>>() {}.type)
        groupMemberAdapter.set(personInfoList)
    }

    class GroupMemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val dataList = ArrayList<GuideInfo>()

        /**
         * Replaces the adapter's contents and then redraws every row. With the default empty
         * defaultSelected, every item gets select = true. Otherwise only items whose userId
         * matches an entry are set. For example, members 1, 3 and 7 with defaultSelected 3 and 5
         * leave only member 3 newly selected. Unmatched items keep whatever select value they
         * already had, and the flags are written on the caller's GuideInfo objects.
         */
        fun set(stayInfoList: List<GuideInfo>, defaultSelected: List<GuideInfo> = ArrayList()) {
            dataList.clear()
            dataList.addAll(stayInfoList)
            if (defaultSelected.isEmpty()) stayInfoList.forEach { it.select = true }
            else stayInfoList.forEach { g ->
                if (defaultSelected.any { it.userId == g.userId }) g.select = true
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
                = ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.group_member_content_readonly, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size


        private inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)

            lateinit var pi: GuideInfo
            var pos: Int = 0

            /**
             * Stores the bound item and its position. The avatar URL is loaded with the circle
             * option, and default_picture_circle is passed as the fallback drawable.
             */
            fun refresh(guideInfo: GuideInfo, position: Int) {
                pi = guideInfo
                pos = position
                pi.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
                vDisplayName.text = pi.displayName()
            }

        }
    }
}
