/*
 * A recycler section listing guides, one row per guide with an avatar, a name and a joined info
 * line. Callers replace the rows with set for a first page and extend them with add for later
 * pages. Both drop null entries before storing, so dataList holds only non-null guides and its
 * positions match the drawn rows.
 */
package com.garbelor.tourist.business.guide

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.R
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.utils.GlideOptions

/**
 * 导游列表（vlayout 子 Adapter）。点击进入导游主页 GuideInfoActivity(guideId)。
 */
class GuideAdapter2 : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created once and returned by every onCreateLayoutHelper call, so the section always uses one
     * helper.
     */
    private val layoutHelper = LinearLayoutHelper()
    private val dataList = ArrayList<GuideInfo>()

    /** Replaces the rows; null entries of the response are skipped. */
    fun set(sourceList: List<GuideInfo?>) {
        dataList.clear()
        dataList.addAll(sourceList.filterNotNull())
        notifyDataSetChanged()
    }

    /** Appends a page. */
    fun add(sourceList: List<GuideInfo?>) {
        val list = sourceList.filterNotNull()
        dataList.addAll(list)
        // The inserted range uses the filtered size: 20 rows held and a page of 10 with 2 nulls
        // announces 8 rows at positions 20 to 27.
        notifyItemRangeInserted(dataList.size - list.size, list.size)
    }

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_list_content, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    override fun getItemCount() = dataList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vCover: ImageView = itemView.findViewById(R.id.vCover)
        private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
        private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
        /**
         * Set by refresh on every bind, so a click opens the guide that the recycled row currently
         * shows.
         */
        private lateinit var guide: GuideInfo

        init {
            itemView.setOnClickListener {
                // The guide's userId is passed as a string extra under guideId.
                itemView.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to guide.userId.toString()))
            }
        }

        fun refresh(guide: GuideInfo) {
            this.guide = guide
            guide.icon.asImageInto(vCover, GlideOptions.Circle)
            // For location 杭州, an empty evaScore and a tourTime of 3, the line below yields 杭州 ·
            // 从业3年. A tourTime of 0 or null is dropped as well.
            vTitle.text = guide.displayName()
            // "城市 · 评分 4.9 · 从业5年"; missing parts are left out.
            vInfo.text = listOfNotNull(
                    guide.location?.takeIf { it.isNotEmpty() },
                    guide.evaScore?.takeIf { it.isNotEmpty() }?.let { "评分 $it" },
                    guide.tourTime?.takeIf { it > 0 }?.let { "从业${it}年" }
            ).joinToString(" · ")
        }
    }
}
