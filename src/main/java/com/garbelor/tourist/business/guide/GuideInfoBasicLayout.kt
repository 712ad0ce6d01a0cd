/*
 * Shows a guide's basic profile as one RecyclerView list: a header row with languages, familiar
 * cities and experience, followed by one row per introduction text or picture. resetBasicInfo
 * passes the GuideInfo to GuideBasicAdapter.set, which flattens guidePersonalise into the rows
 * list and refreshes the whole list. The adapter shows nothing until set has run once. The
 * RecyclerView is handed to GuideInfoPageLayout through getScrollableView.
 */
package com.garbelor.tourist.business.guide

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
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.view.RatioImageView
import com.zhy.view.flowlayout.TagFlowLayout

/**
 * 个人主页 tab of GuideInfoPageLayout: languages, familiar cities and experience, then the
 * guide's personal introduction (texts and pictures of guidePersonalise, in their sort order).
 */
class GuideInfoBasicLayout(context: Context) : FrameLayout(context), GuideInfoPageLayout.ScrollableViewProvider {

    private val vRecycler: RecyclerView
    private val guideBasicAdapter = GuideBasicAdapter()

    init {
        // Inflating with this as root attaches the layout to this FrameLayout, so the findViewById
        // on the next line can find vRecycler.
        LayoutInflater.from(context).inflate(R.layout.guide_info_basic_layout, this)
        vRecycler = findViewById(R.id.vRecycler)
        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = guideBasicAdapter
    }

    fun resetBasicInfo(guideInfo: GuideInfo) {
        guideBasicAdapter.set(guideInfo)
    }

    override fun getScrollableView(): View = vRecycler

    class GuideBasicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Null means no data yet, so getItemCount returns 0 and the gi!! in onBindViewHolder is
         * only reached after set has run.
         */
        private var gi: GuideInfo? = null
        // Introduction rows after the header: a picture URL (type 2) or a text.
        private val rows = ArrayList<Pair<Int, String>>()

        /**
         * Rebuilds rows from scratch on every call, so a second call replaces the rows rather than
         * appending to them. Example: entries (sort 2, text "hi") and (sort 1, picture
         * "[\"a\",\"b\"]") give rows (2,"a"), (2,"b"), (1,"hi"), so there are 4 items including
         * the header.
         */
        fun set(guideInfo: GuideInfo) {
            gi = guideInfo
            rows.clear()
            val personalise = try {
                guideInfo.guidePersonalise
            } catch (e: Exception) {
                // guidePersonalise is lateinit and a response may lack it.
                emptyList<com.garbelor.tourist.api.resp.GuidePersonalise>()
            }
            // A null sort counts as 0, so such entries come before positive sorts. sortedBy is
            // stable, so entries with equal sorts keep their response order.
            personalise.sortedBy { it.sort ?: 0 }.forEach {
                val desc = it.desc
                // An entry with a null or empty desc produces no row.
                if (desc.isNullOrEmpty()) return@forEach
                // Any type other than TYPE_IMAGE is shown as text.
                if (it.type == TYPE_IMAGE) {
                    // A picture entry holds one URL or a JSON list of URLs.
                    val pictures: List<String> = if (desc.startsWith("[")) {
                        try {
                            // If the JSON list cannot be parsed, that entry adds no rows and set
                            // still completes.
                            fromJson(desc, PictureListTypeToken().type)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    } else listOf(desc)
                    pictures.forEach { url -> rows.add(Pair(TYPE_IMAGE, url)) }
                } else {
                    rows.add(Pair(TYPE_TEXT, desc))
                }
            }
            notifyDataSetChanged()
        }

        /**
         * The +1 is the header row at position 0.
         */
        override fun getItemCount(): Int = if (gi == null) 0 else rows.size + 1

        /**
         * Rows are shifted by one because of the header, and the first value of each row pair is
         * its view type (1 for text, 2 for image).
         */
        override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else rows[position - 1].first

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                TYPE_HEADER -> ViewHolder(inflater.inflate(R.layout.guide_info_basic_content, parent, false))
                TYPE_IMAGE -> ImageViewHolder(inflater.inflate(R.layout.guide_info_basic_image, parent, false))
                else -> TextViewHolder(inflater.inflate(R.layout.guide_info_basic_text, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The holder class follows the view type, so position - 1 is always a valid rows index
            // for image and text holders.
            when (holder) {
                is ViewHolder -> holder.refresh(gi!!)
                is ImageViewHolder -> holder.refresh(rows[position - 1].second)
                is TextViewHolder -> holder.refresh(rows[position - 1].second)
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val layLanguage = itemView.findViewById<TagFlowLayout>(R.id.layLanguage)
            private val layLocation = itemView.findViewById<TagFlowLayout>(R.id.layLocation)
            private val vExperience = itemView.findViewById<TextView>(R.id.vExperience)

            fun refresh(gi: GuideInfo) {
                layLanguage.adapter = LanguageTagAdapter(this, gi.legallyLanguagesListInfo())
                // A null familiar list gives no tags, and null entries or entries with a null
                // cityName are dropped.
                layLocation.adapter = LocationTagAdapter(this, gi.familiar?.mapNotNull { it?.cityName } ?: emptyList())
                // Shows the "暂无" placeholder when experience is null or empty.
                vExperience.text = if (gi.experience.isNullOrEmpty()) "暂无" else gi.experience
            }
        }

        class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vImage: RatioImageView = itemView.findViewById(R.id.vImage)

            fun refresh(url: String) {
                // The target sizes vImage to the picture's ratio before showing it.
                Glide.with(vImage.context)
                        .asBitmap()
                        .load(url)
                        .into<ImageViewHolderRefreshTarget>(ImageViewHolderRefreshTarget(this))
            }
        }

        class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vText: TextView = itemView.findViewById(R.id.vText)

            fun refresh(text: String) {
                vText.text = text
            }
        }

        companion object {
            /**
             * TYPE_TEXT and TYPE_IMAGE also serve as the first value of each row pair. TYPE_IMAGE
             * is also compared with each entry's type field.
             */
            private const val TYPE_HEADER = 0
            private const val TYPE_TEXT = 1
            private const val TYPE_IMAGE = 2
        }
    }
}
