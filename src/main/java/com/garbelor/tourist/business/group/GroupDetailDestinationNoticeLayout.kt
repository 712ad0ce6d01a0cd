/*
 * Shows a list of destinations as stacked rows, each inflated from a content layout with a city
 * name and its description. Each call to set first computes the longest city name, then justifies
 * every name to that length so the descriptions line up across rows.
 */
package com.garbelor.tourist.business.group

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.utils.AlignedTextUtils

class GroupDetailDestinationNoticeLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  
  lateinit var groupId: String
  
  init {
    orientation = VERTICAL
  }
  
  @SuppressLint("InflateParams")
  fun set(destList: List<DestinationEntity>) {
    // Clears earlier rows so that a repeated call replaces the list instead of appending to it.
    removeAllViewsInLayout()
  
    // A first pass finds the longest name, e.g. names of length 2 and 4 give 4, and every name is
    // then justified to 4.
    var cityNameMaxLength = 0
  
    destList.forEach {
      if (cityNameMaxLength < it.city_name.length)
        cityNameMaxLength = it.city_name.length
    }
  
    destList.indices.forEach {
      // The layout is inflated with a null root, so its root LayoutParams are dropped; that is why
      // InflateParams is suppressed.
      val item = LayoutInflater.from(context).inflate(R.layout.group_detail_destination_notice_content, null)
    
      val vName = item.findViewById<TextView>(R.id.vName)
      val vDesc = item.findViewById<TextView>(R.id.vDesc)
  
      vName.text = AlignedTextUtils.justifyString(destList[it].city_name, cityNameMaxLength)
      vDesc.text = destList[it].city_description
      
      // A 6dp top padding separates each row from the one above it.
      item.setPadding(0, convertDpToPx(6F), 0, 0)
  
      addView(item)
    }
  }
  
}
