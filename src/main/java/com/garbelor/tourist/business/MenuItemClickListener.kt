/*
 * Routes taps on the home menu entries by the holder's pos. It acts only after the login check
 * passes.
 */
package com.garbelor.tourist.business

import android.view.View

import com.garbelor.tourist.isLogined
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.business.group.ApplyGroupActivity
import com.garbelor.tourist.business.group.GroupListActivity
import com.garbelor.tourist.business.guide.GuideListActivity

internal class MenuItemClickListener(private val view: View, private val holder: MainHomeFragment.HomeMenuAdapter.MenuViewHolder, private val itemView: View): View.OnClickListener {

    override fun onClick(v: View?) {
        if (view.isLogined()) {
            // Position 0 opens the full guide list and 1 the guide list set to type id 2. Position
            // 2 opens the group list and 3 the group application. Any other position does nothing.
            when (holder.pos) {
                0 -> view.startActivity(GuideListActivity::class.java)
                1 -> view.startActivity(GuideListActivity::class.java, mapOf("initTypeId" to (2).toString()))
                2 -> view.startActivity(GroupListActivity::class.java)
                3 -> view.startActivity(ApplyGroupActivity::class.java)
            }
        }
    }

}
