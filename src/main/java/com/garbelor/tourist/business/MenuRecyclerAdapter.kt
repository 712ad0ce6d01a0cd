/*
 * Feeds a fixed four-item menu list. Each item inflates the menu content layout into a
 * MenuViewHolder created from the outer holder's adapter. Binding passes the position to refresh.
 */
package com.garbelor.tourist.business

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.garbelor.tourist.R

internal class MenuRecyclerAdapter(private val holder: MainHomeFragment.HomeMenuAdapter.ViewHolder): RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as MainHomeFragment.HomeMenuAdapter.MenuViewHolder).refresh(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return holder.adapter.MenuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_home_list_menu_content, parent, false))
    }

    override fun getItemCount(): Int {
        // Fixed at four, matching the positions 0 to 3 that MenuItemClickListener routes.
        return 4
    }

}
