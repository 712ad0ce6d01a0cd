/*
 * Shows a scenic spot's basic information as one list: a header row with the address, opening
 * hours and level, followed by the spot's description entries. set() hands the spot to the
 * adapter. The adapter keeps the text and picture entries that have a non-empty desc, orders them
 * by their numeric sort field and places them after the header. The RecyclerView is given to
 * LiveScenicSpotPageLayout as this tab's scrollable view. Picture rows load a bitmap with Glide
 * into a target that sizes the image view.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotDescInfo
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.view.RatioImageView

/**
 * 景点概况 tab of LiveScenicSpotPageLayout: address, opening hours and level, then the spot's
 * introduction (texts, type 1, and pictures, type 2, of supplierDesc in their order).
 */
class LiveScenicSpotBasicLayout(context: Context) : FrameLayout(context), LiveScenicSpotPageLayout.ScrollableViewProvider {

    private val vRecycler: RecyclerView
    private val basicAdapter = LiveScenicSpotBasicAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.live_scenic_spot_basic_layout, this)
        vRecycler = findViewById(R.id.vRecycler)
        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = basicAdapter
    }

    /**
     * Returns the inner RecyclerView, not this frame.
     */
    override fun getScrollableView(): View = vRecycler

    /**
     * Each call replaces everything shown before.
     */
    fun set(info: LiveSupplierScenicSpotInfo) {
        basicAdapter.set(info)
    }

    class LiveScenicSpotBasicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Null until set() runs; while it is null the list has no rows at all, not even the
         * header.
         */
        private var info: LiveSupplierScenicSpotInfo? = null
        private val items = ArrayList<LiveSupplierScenicSpotDescInfo>()

        fun set(scenicSpotInfo: LiveSupplierScenicSpotInfo) {
            info = scenicSpotInfo
            items.clear()
            // Drops entries whose type is not 1 or 2, or whose desc is empty; a null supplierDesc
            // leaves only the header.
            scenicSpotInfo.supplierDesc
                    ?.filter { (it.type == 1 || it.type == 2) && !it.desc.isNullOrEmpty() }
                    ?.sortedBy { it.sort?.toIntOrNull() ?: 0 }
                    ?.let { items.addAll(it) }
            // Redraws all rows, because both the header and the entries may have changed.
            notifyDataSetChanged()
        }

        /**
         * One extra row for the header; for example, 3 entries give 4 rows.
         */
        override fun getItemCount(): Int = if (info == null) 0 else items.size + 1

        /**
         * Row 0 is the header (type 0), and every other row is an entry (type 1).
         */
        override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) HeadViewHolder(inflater.inflate(R.layout.live_scenic_spot_basic_head, parent, false))
            else ItemViewHolder(inflater.inflate(R.layout.live_scenic_spot_basic_item, parent, false))
        }

        /**
         * The header's info!! holds because the header exists only when info is set; entry rows
         * are shifted by one, so row 1 shows items[0].
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeadViewHolder -> holder.refresh(info!!)
                is ItemViewHolder -> holder.refresh(items[position - 1])
            }
        }

        class HeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAddress = itemView.findViewById<TextView>(R.id.vAddress)
            private val vOpenHours = itemView.findViewById<TextView>(R.id.vOpenHours)
            private val vLevel = itemView.findViewById<TextView>(R.id.vLevel)

            fun refresh(info: LiveSupplierScenicSpotInfo) {
                // The address found from the coordinates wins over the one in the record.
                vAddress.text = "地址：" + if (info.localFormattedAddress.isNullOrEmpty()) info.address() else info.localFormattedAddress
                // Missing opening hours and level fall back to "暂无".
                vOpenHours.text = "开放时间：${info.openHours ?: "暂无"}"
                vLevel.text = "景区等级：${info.sightLv ?: "暂无"}"
            }
        }

        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vTextItem: TextView = itemView.findViewById(R.id.vTextItem)
            /**
             * Left public because LiveScenicSpotBasicImageTarget is constructed with this holder.
             */
            val vImageItem: RatioImageView = itemView.findViewById(R.id.vImageItem)

            fun refresh(descInfo: LiveSupplierScenicSpotDescInfo) {
                // For type 2, desc holds the picture address and is loaded as a bitmap; every
                // other kept entry is shown as text.
                if (descInfo.type == 2) {
                    // Both views are switched on every bind, because the same holder is reused
                    // between text rows and picture rows.
                    vTextItem.visibility = View.GONE
                    vImageItem.visibility = View.VISIBLE
                    // The target sizes vImageItem to the picture's ratio before showing it.
                    Glide.with(vImageItem.context)
                            .asBitmap()
                            .load(descInfo.desc)
                            .into<LiveScenicSpotBasicImageTarget>(LiveScenicSpotBasicImageTarget(this))
                } else {
                    vImageItem.visibility = View.GONE
                    vTextItem.visibility = View.VISIBLE
                    vTextItem.text = descInfo.desc
                }
            }
        }
    }
}
