/*
 * Renders a flat list of rows as a city picker with two view types, header rows and clickable
 * rows. A row with a city reports that city to listener on click, a row with an action runs that
 * action, and a row with neither is a plain header. sections builds the common history, hot and
 * alphabetical blocks, which the layouts pass in through set, replacing all rows at once.
 */
package com.garbelor.tourist.business.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.CityInfo

/**
 * Rows of a city picker page: section titles, cities and action rows (such as the located city).
 */
internal class CityListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * title is the text shown for any row kind. Which of city and action is set decides how a
     * click is handled.
     */
    class Row(val title: String, val city: CityInfo? = null, val action: View.OnClickListener? = null) {
        val isHeader: Boolean
            get() = city == null && action == null
    }

    var listener: OnCityOrScenicSpotInfoSelectedListener? = null
    private val rows = ArrayList<Row>()

    fun set(rowList: List<Row>) {
        rows.clear()
        rows.addAll(rowList)
        notifyDataSetChanged()
    }

    /**
     * Headers get type 0 and all other rows type 1. onCreateViewHolder picks the layout from this
     * value.
     */
    override fun getItemViewType(position: Int) = if (rows[position].isHeader) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.search_city_list_header else R.layout.search_city_list_content
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(rows[position])
    }

    override fun getItemCount() = rows.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vName: TextView = itemView.findViewById(R.id.vName)

        fun refresh(row: Row) {
            vName.text = row.title
            // Every branch sets or clears the click listener because holders are recycled.
            // Otherwise a header reusing a holder that last showed a city would keep that city's
            // click.
            when {
                // listener is read at click time, so one set after binding still receives the
                // pick.
                row.city != null -> itemView.setOnClickListener { listener?.onCitySelected(it, row.city) }
                row.action != null -> itemView.setOnClickListener(row.action)
                else -> itemView.setOnClickListener(null)
            }
        }
    }

    companion object {
        /**
         * Builds the usual sections: history, hot cities, then every city ordered by pinyin.
         */
        fun sections(dbCityList: List<CityInfo>, historyCityList: List<CityInfo>, hotCityList: List<CityInfo>): List<Row> {
            val rows = ArrayList<Row>()
            if (historyCityList.isNotEmpty()) {
                rows.add(Row("最近访问"))
                historyCityList.forEach { rows.add(Row(it.name ?: "", it)) }
            }
            if (hotCityList.isNotEmpty()) {
                rows.add(Row("热门城市"))
                hotCityList.forEach { rows.add(Row(it.name ?: "", it)) }
            }
            var letter = ""
            // Cities are sorted by their upper-cased pinyin, falling back to the name and then to
            // an empty string. For example, Beijing, Baoding and Chengdu give header B, two rows,
            // header C and one row.
            dbCityList.sortedBy { (it.namePy ?: it.name ?: "").toUpperCase() }.forEach {
                // The section letter comes only from pinyin. A city without pinyin has an empty
                // letter, and its header, when one is added, reads "#".
                val first = (it.namePy ?: "").take(1).toUpperCase()
                // A new header is added each time the letter differs from the previous city's.
                if (first != letter) {
                    letter = first
                    rows.add(Row(if (first.isEmpty()) "#" else first))
                }
                rows.add(Row(it.name ?: "", it))
            }
            return rows
        }
    }
}
