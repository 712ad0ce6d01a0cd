/*
 * Pull-to-refresh handler: it allows a pull only while the vRecycler list can be pulled down,
 * meaning it is at its top. On refresh it restarts the activity's paging and requests the group
 * list again.
 */
package com.garbelor.tourist.business.guide

import android.support.v7.widget.RecyclerView
import android.view.View

import com.garbelor.tourist.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class GuideGroupListRefreshHandler(
        private val pullLayout: PtrFrameLayout,
        private val activity: GuideGroupListActivity
) : PtrHandler {

    override fun onRefreshBegin(frame: PtrFrameLayout?) {
        // Paging restarts at index 0 and fetchOver is cleared so later loads are accepted again.
        activity.currentIndex = 0
        activity.fetchOver = false
        activity.requestQueryGroupDataListByType()
    }

    override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, pullLayout.findViewById<RecyclerView>(R.id.vRecycler), header)
    }
}
