/*
 * Applies one page of evaluations to GuideEvaluationFragment by writing straight into the
 * fragment's adapter, footer, count label, empty view and paging flag. A new observer is created
 * for each request and carries that request's offset. The offset decides whether the page replaces
 * or extends the list, and whether the page is still wanted.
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

/**
 * requestIndex is the offset the request was sent with, and 0 marks a first page.
 */
class EvaluationListObserver(private val fragment: GuideEvaluationFragment, private val requestIndex: Int): SimpleObserver<EvaluationInfo, EvaluationInfo>() {
    override fun onSuccess(o: EvaluationInfo) {
        // A later page whose offset no longer equals the rows held is stale and is dropped. For
        // example, a page for offset 20 that arrives after a pull reload left 10 rows is ignored.
        if (requestIndex != 0 && requestIndex != fragment.msgEvaluateAdapter.itemCount) return
        // This throws if the fragment's view has already been destroyed when the response arrives.
        val vCount = fragment.view!!.findViewById<TextView>(R.id.vCount)
        vCount.setBackgroundColor(compatGetColor(R.color.background_gray))
        vCount.visibility = View.VISIBLE
        // The label shows the server's total count, not the number of rows loaded so far.
        vCount.text = "已评价" + o.count + "条"

        val list: List<EvaluationInfo> = o.evaluation

        // When requestIndex is 0, the response replaces the adapter contents. Otherwise it is
        // appended as a further page.
        if (requestIndex == 0) {
            fragment.msgEvaluateAdapter.set(list)
        } else {
            fragment.msgEvaluateAdapter.add(list)
        }

        // This is checked after the merge, so the empty view shows only when no items are held at
        // all.
        fragment.view!!.findViewById<LinearLayout>(R.id.layEmpty).visibility = if (fragment.msgEvaluateAdapter.itemCount < 1) View.VISIBLE else View.GONE
        // The footer is hidden while the whole list is shorter than one page, so a short list
        // never shows it.
        fragment.loadMoreAdapter.contentVisibility(if (fragment.msgEvaluateAdapter.itemCount < Candy.FETCH_SIZE) View.GONE else View.VISIBLE)

        // A page shorter than FETCH_SIZE, including an empty one, marks the end of the data and
        // stops further loading.
        if (list.size < Candy.FETCH_SIZE) {
            fragment.fetchOver = true
            fragment.loadMoreAdapter.refresh(false)
        }

        // The fade-in runs later, through the fragment's lifecycle-bound poster.
        fragment.asyncTask(Runnable {
            fragment.view!!.findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
        })
    }
}
