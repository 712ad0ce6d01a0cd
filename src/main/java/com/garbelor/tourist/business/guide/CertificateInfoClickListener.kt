/*
 * Opens GuideCarInfoActivity when clicked, passing the activity's oi.carInfo serialized to JSON
 * with the app's Gson, paired with the key certificateInfo.
 */
package com.garbelor.tourist.business.guide

import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.startActivity

class CertificateInfoClickListener(
    private val view: View,
    private val holder: GuideDetailActivity.GuideProfileAdapter.ViewHolder
) : View.OnClickListener {
    /**
     * The constructor's view is passed to startActivity, not the clicked v.
     */
    override fun onClick(v: View) {
        startActivity(
            view,
            GuideCarInfoActivity::class.java,
            false,
            arrayOf("certificateInfo"),
            arrayOf(App.get().gson().toJson(holder.adapter.activity.oi.carInfo))
        )
    }
}
