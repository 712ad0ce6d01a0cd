/*
 * Builds the home screen. It wires header taps to search, QR scanning and a phone dial, tints the
 * search bar as the top section scrolls, and pulls to refresh. `layTop` holds the banner and
 * `layPage` holds the two lists. The scroll callback and the refresh handler both read `layTop`'s
 * position, so both depend on `MainHomeBehavior` moving `layTop` by translation. Pull-to-refresh,
 * login and logout all reload the same data: the banner first, then both lists. A QR scan comes
 * back through `onActivityResult`.
 */
package com.garbelor.tourist.business.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.BaseFragment
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.activity
import com.garbelor.tourist.base
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.api.resp.LiveQrCodeInfo
import com.garbelor.tourist.business.group.ApplyGroupActivity
import com.garbelor.tourist.business.guide.GuideSearchActivity
import com.garbelor.tourist.business.live.LiveGroupJoinByNumActivity
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.ColorEvaluator
import com.garbelor.tourist.view.MPtrClassicFrameLayout
import com.garbelor.tourist.zxing.MipcaCaptureActivity
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import kotlinx.android.synthetic.main.main_home_fragment3.*
import kotlinx.android.synthetic.main.main_home_fragment3.view.*

class MainHomeFragment3 : BaseFragment() {

    // Fixed scroll distance over which the search bar tint goes from start to end. Past this
    // distance the tint stays at its end color.
    private val edgeTopTitleY = convertDpToPx(this, 100f)
    private val colorEvaluator = ColorEvaluator()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.main_home_fragment3, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With a translucent status bar on API 19 and above, the `vFit` spacer takes the status
        // bar's height, so the header content sits below the bar instead of under it.
        if (activity()!!.base().isTranslucentStatus && Build.VERSION.SDK_INT >= 19) {
            val lp = vFit.layoutParams
            lp.height = Candy.getStatusBarHeight()
        }

        laySearch.setOnClickListener { }

        vSearchInput.setOnClickListener { view ->
            if (view.isLogined()) {
                view.startActivity(GuideSearchActivity::class.java)
            }
        }

        // Scanning needs a logged-in user. The result returns to this fragment's
        // `onActivityResult` under `RequestCode.SCAN_QR_CODE`.
        layCode.setOnClickListener { view ->
            if (view.isLogined()) {
                view.startActivityForResult(MipcaCaptureActivity::class.java, RequestCode.SCAN_QR_CODE)
            }
        }

        layService.setOnClickListener { _ ->
            val telephoneNumber = "010-00000000"
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telephoneNumber"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        // Gives the top layout a reference to the page layout it scrolls together with.
        layTop.layPage = layPage

        // Fade the search bar from transparent white to yellow while the top part scrolls away
        ((this.layPage.layoutParams as CoordinatorLayout.LayoutParams).behavior as MainHomeBehavior).scrollingCb = object : MainHomeBehavior.OnScrollChangeListener {
            override fun onNestedPreScroll() {
                // `layTop` moves up by a negative translation, so negating it gives the distance
                // scrolled.
                val scrollY = -layTop.translationY
                var f = 1.0f
                if (scrollY > edgeTopTitleY) {
                    f = 1.0f
                } else {
                    // Linear fraction of the fade distance. At half of `edgeTopTitleY`, `f` is
                    // 0.5, which puts the tint halfway and the input alpha at 0.95.
                    f = 1.0f * scrollY / edgeTopTitleY
                }
                val currColor = colorEvaluator.evaluate(f, 0xffffff, 0xffffd100.toInt())
                laySearch.setBackgroundColor(currColor)
                // The input box goes from 0.9 alpha at rest to fully opaque once the fade distance
                // is reached.
                layInput.alpha = (0.9 + 0.1 * f).toFloat()
            }
        }

        layRefresh.let {
            PtrHeaderHelper.initDefault(it.context, it)
            it.setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // A pull starts a refresh only when the inner scroll view is at its top and
                    // `layTop` has no translation. Otherwise the gesture is left to scrolling.
                    return (it.layTop.vNestedScroll.scrollY == 0 && it.layTop.translationY == 0f)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    // Reloads the banner and both list pages together. `layRefresh` is handed to
                    // the banner request.
                    it.layTop.requestQueryBanner(it.layRefresh)
                    it.layPage.requestInfoList()
                }
            })
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        // Login and logout trigger the same reload, since the banner and the lists can differ by
        // account state.
        event.act.let {
            if (it == Bus.LOGIN) {
                layTop.requestQueryBanner(layRefresh)
                layPage.requestInfoList()
            } else if (it == Bus.LOGOUT) {
                layTop.requestQueryBanner(layRefresh)
                layPage.requestInfoList()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scan goes to the screen that handles that code from its own scan: a live-group QR
        // code joins the live group, any other code applies for that tour group.
        val result = data?.getStringExtra("result")
        // Stops unless this was a successful scan that returned a non-empty text.
        if (requestCode != RequestCode.SCAN_QR_CODE || resultCode != Activity.RESULT_OK || result.isNullOrEmpty()) return
        // Text that is not valid JSON for `LiveQrCodeInfo` gives null instead of throwing. That
        // null is what `isLiveQrCode` then receives.
        val liveQrCodeInfo = runCatching { fromJson(result, LiveQrCodeInfo::class.java) }.getOrNull()
        // Whichever screen opens, it gets the raw scanned text under the key "result".
        startActivity(if (LiveGroupJoinByNumActivity.isLiveQrCode(liveQrCodeInfo)) LiveGroupJoinByNumActivity::class.java
                else ApplyGroupActivity::class.java, mapOf("result" to result))
    }
}
