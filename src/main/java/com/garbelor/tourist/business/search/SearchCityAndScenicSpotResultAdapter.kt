/*
 * Shows keyword search results with one row layout, where each Item holds either a city or a
 * scenic spot. set replaces the whole list. Binding stores the item in its holder, and the click
 * handler set once per holder reads that stored item, so a click always acts on the row currently
 * bound. Clicks reach listener as a city or a scenic spot selection, chosen by the item's type.
 */
package com.garbelor.tourist.business.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo

/**
 * 关键字搜索结果：城市和景点
 */
class SearchCityAndScenicSpotResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: OnCityOrScenicSpotInfoSelectedListener? = null
    private val dataList = ArrayList<Item>()

    fun set(sourceList: List<Item>) {
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_content, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    override fun getItemCount() = dataList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vName: TextView = itemView.findViewById(R.id.vName)
        /**
         * Assigned in refresh before the holder is shown, so the click handler never finds it
         * unset.
         */
        private lateinit var item: Item

        init {
            // Installed once per holder rather than on each bind, because it reads item only at
            // click time.
            itemView.setOnClickListener {
                // Nothing happens when the content matching the type is null or listener is unset.
                if (item.type == Item.TYPE_CITY) {
                    item.content?.let { city -> listener?.onCitySelected(it, city) }
                } else if (item.type == Item.TYPE_SCENIC_SPOT) {
                    item.content2?.let { scenicSpot -> listener?.onScenicSpotSelected(it, scenicSpot) }
                }
            }
        }

        fun refresh(item: Item) {
            this.item = item
            // A city shows "name, province"; a scenic spot shows "name (city)".
            vName.text = if (item.type == Item.TYPE_CITY) {
                val city = item.content
                // Shows the province, or the country when the province is null. Null parts are
                // dropped, so a city with neither shows only its name.
                listOfNotNull(city?.name, city?.provinceName ?: city?.countryName).joinToString("，")
            } else {
                // The city in parentheses is added only when it is non-empty. A missing sight name
                // shows as empty text.
                val scenicSpot = item.content2
                "${scenicSpot?.name ?: ""}${if (scenicSpot?.cityName.isNullOrEmpty()) "" else "（${scenicSpot?.cityName}）"}"
            }
        }
    }

    /**
     * 一条结果：城市（content）或景点（content2）。也作为选择结果以 JSON 返回。
     */
    class Item {
        /**
         * For a city item this is the city's own id; for a sight item it is the sight's city id.
         */
        var cityId: Long? = null
        var desc: String? = null
        /**
         * Defaults to a city. Any other value shows the scenic spot text, and a value other than
         * the two constants makes clicks do nothing.
         */
        var type: Int = TYPE_CITY
        var content: CityInfo? = null
        var content2: ScenicSpotInfo? = null

        companion object {
            const val TYPE_CITY = 1
            const val TYPE_SCENIC_SPOT = 2
        }
    }
}
