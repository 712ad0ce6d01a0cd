/*
 * Shows a supplier's live scenic-spot page. It starts from a LiveSupplierScenicSpotInfo passed in
 * as JSON, fetches the full record by supplierId, and binds it to the top and page layouts. Each
 * successful fetch then starts a reverse-geocode request. When coordinates exist, that request
 * stores a formatted address on the same info object and rebinds the basic section.
 * Pull-to-refresh reruns the whole chain.
 */
package com.garbelor.tourist.business.live

import android.os.Bundle
import android.view.View

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.AmapRegeoInfo
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.logd
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.MPtrClassicFrameLayout

import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class LiveScenicSpotActivity: BaseActivity() {

    /**
     * Holds the intent copy first and is replaced by the server copy on each successful fetch. The
     * address lookup writes into whichever object is current.
     */
    private lateinit var liveScenicSpotInfo: LiveSupplierScenicSpotInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.live_scenic_spot_activity)

        val liveScenicSpotInfoJsonString = intent.getStringExtra("liveScenicSpotInfo")
        // Must be parsed before the first request, since that request reads supplierId from this
        // object.
        liveScenicSpotInfo = fromJson(this, liveScenicSpotInfoJsonString, LiveSupplierScenicSpotInfo::class.java)

        // Starts hidden; the same layout is handed to ReqUi.fadeIn in the request below.
        findViewById<MPtrClassicFrameLayout>(R.id.layRefresh).visibility = View.INVISIBLE

        findViewById<MPtrClassicFrameLayout>(R.id.layRefresh).apply {
            PtrHeaderHelper.initDefault(this.context, this)
            setPtrHandler(
                object : PtrHandler {

                    override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                        // Allows a pull only when the top layout's inner scroll sits at scrollY 0
                        // and the layout itself has translationY 0.0f.
                        return this@LiveScenicSpotActivity.findViewById<LiveScenicSpotTopLayout>(R.id.layTop).vNestedScroll.scrollY == 0
                                && this@LiveScenicSpotActivity.findViewById<LiveScenicSpotTopLayout>(R.id.layTop).translationY == 0.0f
                    }

                    override fun onRefreshBegin(frame: PtrFrameLayout) {
                        // A refresh reruns the full fetch, which in turn repeats the address
                        // lookup.
                        this@LiveScenicSpotActivity.requestLiveScenicSpotInfo()
                    }
                }
            )
        }

        requestLiveScenicSpotInfo()
    }

    private fun requestLiveScenicSpotInfo() {
        requester(this)
            .liveScenicSpotInfo(liveScenicSpotInfo.supplierId,  0)
            .requestSchedulers()
            .attach(this)
            .subscribe(
                object : SimpleObserver<LiveSupplierScenicSpotInfo, LiveSupplierScenicSpotInfo>() {

                    override fun onSuccess(t: LiveSupplierScenicSpotInfo) {
                        // The response carries the record in supplierSightsInfo, and that inner
                        // object replaces the field before both layouts are bound.
                        this@LiveScenicSpotActivity.liveScenicSpotInfo = t.supplierSightsInfo
                        findViewById<LiveScenicSpotTopLayout>(R.id.layTop).set(this@LiveScenicSpotActivity.liveScenicSpotInfo)
                        findViewById<LiveScenicSpotPageLayout>(R.id.layPage).set(this@LiveScenicSpotActivity.liveScenicSpotInfo)
                        // Runs after binding, so the lookup writes into the object that was just
                        // shown.
                        this@LiveScenicSpotActivity.tryToQueryDetailAddress()
                    }
                }
                    .ui(
                        ReqUi()
                            .fadeIn(findViewById(R.id.layRefresh))
                            .toast()
                    )
            )
    }

    private fun tryToQueryDetailAddress() {
        logd("LiveScenicSpotActivity tryToQueryDetailAddress lat[${liveScenicSpotInfo.latitude}] lng[${liveScenicSpotInfo.longitude}]")
        // Both coordinates must be non-null and non-empty. Otherwise no request is made and no
        // address is set.
        if (!liveScenicSpotInfo.latitude.isNullOrEmpty()) {
            if (!liveScenicSpotInfo.longitude.isNullOrEmpty()) {
                // Latitude comes first in the query, e.g. "30.25,120.16" for latitude 30.25 and
                // longitude 120.16.
                requester(this)
                    .amapRegeo("${liveScenicSpotInfo.latitude},${liveScenicSpotInfo.longitude}")
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(
                        object : Observer<AmapRegeoInfo> {

                            override fun onComplete() {
                            }

                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onNext(t: AmapRegeoInfo) {
                                // Only the basic section is rebound with the updated object; the
                                // top layout keeps its earlier binding.
                                this@LiveScenicSpotActivity.liveScenicSpotInfo.localFormattedAddress = t.formattedAddress()
                                findViewById<LiveScenicSpotPageLayout>(R.id.layPage)
                                    .layScenicSpotBasic.set(this@LiveScenicSpotActivity.liveScenicSpotInfo)
                            }

                            // A failed lookup ends here and leaves localFormattedAddress as it
                            // was.
                            override fun onError(e: Throwable) {
                            }
                        }
                    )
            }
        }
    }

}
