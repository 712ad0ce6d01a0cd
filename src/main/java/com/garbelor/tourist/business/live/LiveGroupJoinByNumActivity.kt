/*
 * Joins a live group either by a typed invitation code or by a scanned QR code. The typed path
 * sends vInputCode to liveGroupJoin. On success it posts LIVE_GROUP_REFRESH, opens
 * LiveGroupActivity for the joined group and finishes. The scan path starts the capture screen for
 * a result, or reuses a "result" extra passed in at launch. It parses the text as LiveQrCodeInfo
 * JSON and, for the accepted types, asks the server whether the user is already in the group. If
 * so it opens that group. Otherwise it forwards the raw scanned text to
 * LiveGroupJoinWaitPayActivity.
 */
package com.garbelor.tourist.business.live

import android.content.Intent
import android.os.Bundle

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.JoinGroup
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveGroupIsJoinedInfo
import com.garbelor.tourist.api.resp.LiveQrCodeInfo
import com.garbelor.tourist.zxing.MipcaCaptureActivity

import kotlinx.android.synthetic.main.live_group_join_by_num_activity.*

class LiveGroupJoinByNumActivity : BaseActivity() {

    companion object {
        /** The live-group QR codes this screen joins: the JSON of LiveQrCodeInfo of these types. */
        fun isLiveQrCode(liveQrCodeInfo: LiveQrCodeInfo?) =
            liveQrCodeInfo?.type == "liveQrCodeProgress" || liveQrCodeInfo?.type == "liveQrCodeCustom"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so swipe-back is already off when the base class's
        // onCreate runs.
        isSwipeBack = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_join_by_num_activity)
        vSubmit.setOnClickListener {
            // An empty code is rejected here with a toast and no request is made.
            if (vInputCode.text.isNullOrEmpty()) {
                toast("邀请码不能为空")
            } else requestLiveGroupJoin()
        }

        layScan.setOnClickListener {
            // The scanned text comes back through onActivityResult under RequestCode.SCAN_QR_CODE.
            startActivityForResult(MipcaCaptureActivity::class.java, RequestCode.SCAN_QR_CODE)
        }
        // A code scanned on another screen (the home tab) is handled as this screen's own scan.
        if (savedInstanceState == null && intent.hasExtra("result")) onActivityResult(RequestCode.SCAN_QR_CODE, RESULT_OK, intent)
    }

    private fun requestLiveGroupJoin() {
        // The request shows a "joining" loading dialog and disables vSubmit while it runs.
        requester().liveGroupJoin("${vInputCode.text}")
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<JoinGroup, JoinGroup>() {
                override fun onSuccess(o: JoinGroup) {
                    toast("加入成功")
                    // Notifies Bus subscribers of LIVE_GROUP_REFRESH before this screen hands over
                    // to the group screen.
                    postEvent(Bus.LIVE_GROUP_REFRESH)
                    this@LiveGroupJoinByNumActivity.asyncTask(Runnable {
                        finish()
                    })
                    // The group id is taken from the join response and passed as a string extra.
                    startActivity(LiveGroupActivity::class.java, mapOf("liveGroupId" to "${o.groupObj.groupId}"))
                    finish()
                }
            }.ui(ReqUi().loadingDialog(vSubmit, "正在加入").disable(vSubmit)))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed scans and other request codes are ignored here.
        if (requestCode == RequestCode.SCAN_QR_CODE && resultCode == RESULT_OK) {
            data?.getStringExtra("result")?.apply {
                // An empty scan result does nothing.
                if (isNotEmpty()) {
                    this@LiveGroupJoinByNumActivity.loge("扫描结果 ${this}")
                    try {
                        val liveQrCodeInfo = this@LiveGroupJoinByNumActivity.fromJson(this, LiveQrCodeInfo::class.java)
                        // Valid JSON of any other type is dropped silently, with no toast.
                        if (isLiveQrCode(liveQrCodeInfo)) {

                            // String templates turn a null liveObj or field into the text "null",
                            // which is then sent as is.
                            val liveGroupId = "${liveQrCodeInfo.liveObj?.groupId}"
                            val sightId = "${liveQrCodeInfo.liveObj?.sightId}"
                            val customize = "${liveQrCodeInfo.liveObj?.isCustomizeSight}"

                            this@LiveGroupJoinByNumActivity.requester().liveGroupIsJoined(liveGroupId, sightId, customize)
                                .requestSchedulers()
                                .attach(this@LiveGroupJoinByNumActivity)
                                .subscribe(object : SimpleObserver<LiveGroupIsJoinedInfo, LiveGroupIsJoinedInfo>() {
                                    override fun onSuccess(o: LiveGroupIsJoinedInfo) {
                                        // A true liveStatus opens the group directly. Otherwise
                                        // the user is routed to the wait-pay screen.
                                        if (o.liveStatus) {
                                            val liveGroupInfo = LiveGroupInfo().apply { groupId = liveQrCodeInfo.liveObj?.groupId!! }
                                            startActivity(
                                                LiveGroupActivity::class.java,
                                                mapOf("liveGroupId" to "${liveGroupInfo.groupId}")
                                            )
                                            finish()
                                        } else {
                                            startActivity(
                                                LiveGroupJoinWaitPayActivity::class.java,
                                                mapOf("liveQrCodeInfo" to this@apply, "source" to 1)
                                            )
                                            finish()
                                        }
                                    }

                                }.ui(ReqUi().loadingDialog(this@LiveGroupJoinByNumActivity, "扫描结果处理中")))
                        }
                    } catch (e: Exception) {
                        // Reached when parsing the scanned text or building the request throws,
                        // for example on text that is not JSON. The callbacks above run later and
                        // are outside this catch.
                        e.printStackTrace()
                        this@LiveGroupJoinByNumActivity.toast("该二维码无法使用")
                    }
                }
            }
        }
    }
}
