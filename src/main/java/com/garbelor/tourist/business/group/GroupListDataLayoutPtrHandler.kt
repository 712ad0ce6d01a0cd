/*
 * A pull-to-refresh handler for GroupListDataLayout that resets its paging fields and reissues its
 * request. A pull is allowed only when the RecyclerView with id vRecycler inside layRefresh is at
 * its top.
 */
package com.garbelor.tourist.business.group

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garbelor.tourist.R
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

/**
 * 跟团列表下拉刷新处理
 */
class GroupListDataLayoutPtrHandler(
        val layRefresh: PtrFrameLayout, val layout: GroupListDataLayout, val context: Context) : PtrHandler {

    override fun onRefreshBegin(frame: PtrFrameLayout?) {
        // Both fields are reset before the request call, so the reload runs with currentIndex 0
        // and fetchOver false.
        layout.currentIndex = 0
        layout.fetchOver = false
        layout.requestQueryGroupDataListByType()
    }

    override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
        // The RecyclerView is looked up on every check rather than being kept in a field.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, layRefresh.findViewById<RecyclerView>(R.id.vRecycler), header)
    }
}
