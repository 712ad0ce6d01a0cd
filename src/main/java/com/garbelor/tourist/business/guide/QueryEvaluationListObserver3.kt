/*
 * Applies one page of evaluation results to a GuideEvaluationFragment, writing straight into its
 * views and adapters. It shows the total count, replaces or extends the list depending on the
 * fragment's currentIndex, toggles the empty layout and load-more footer, and stops further paging
 * when a page comes back short.
 */
package com.garbelor.tourist.business.guide

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.compatGetColor
import com.garbelor.tourist.asyncTask

class QueryEvaluationListObserver3(private val fragment: GuideEvaluationFragment): SimpleObserver<EvaluationInfo, EvaluationInfo>() {
    override fun onSuccess(o: EvaluationInfo) {
        val vCount = fragment.view!!.findViewById<TextView>(R.id.vCount)
        vCount.setBackgroundColor(compatGetColor(R.color.background_gray))
        vCount.visibility = View.VISIBLE
        vCount.text = "已评价" + o.count + "条"

        val list: List<EvaluationInfo> = o.evaluation

        // An index of 0 means the first page, so the old list is replaced; any later page is
        // appended.
        if (fragment.currentIndex == 0) {
            fragment.msgEvaluateAdapter.set(list)
        } else {
            fragment.msgEvaluateAdapter.add(list)
        }

        fragment.view!!.findViewById<LinearLayout>(R.id.layEmpty).visibility = if (fragment.msgEvaluateAdapter.itemCount < 1) View.VISIBLE else View.GONE
        // The footer stays hidden while the whole list holds fewer items than one fetch, so a
        // short first page never offers loading more.
        fragment.loadMoreAdapter.contentVisibility(if (fragment.msgEvaluateAdapter.itemCount < Candy.FETCH_SIZE) View.GONE else View.VISIBLE)

        // A page smaller than FETCH_SIZE means the server has no more; for example, with a size of
        // 10, a page of 7 sets fetchOver and ends the footer's loading state.
        if (list.size < Candy.FETCH_SIZE) {
            fragment.fetchOver = true
            fragment.loadMoreAdapter.refresh(false)
        }

        fragment.asyncTask(Runnable {
            fragment.view!!.findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
        })
    }
}
