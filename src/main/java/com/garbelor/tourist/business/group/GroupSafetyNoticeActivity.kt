/*
 * Shows group notice text in an editable field. If the launching intent carries a "safetyInfo"
 * string, that text is displayed and no request is made. Otherwise the activity queries
 * instructions with argument 1 and shows the first entry's text while vLoading indicates progress.
 */
package com.garbelor.tourist.business.group

import android.os.Bundle
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.InstructionInfo
import kotlinx.android.synthetic.main.group_safety_notice_activity.*

/**
 * 旅游团通知详情
 */
class GroupSafetyNoticeActivity : BaseActivity() {

    // Holds the fetched instruction text. It stays null when the intent extra was used or the
    // response list was empty.
    private var originValue:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_safety_notice_activity)

        val safetyInfo = intent.getStringExtra("safetyInfo")
        // The early return skips the network request whenever the extra is present, even if it is
        // an empty string.
        if (safetyInfo != null) {
            vInput.setText(safetyInfo)
            return
        }
        requester().queryInstructions(1).requestSchedulers().attach(this).subscribe(object : SimpleObserver<List<InstructionInfo>, InstructionInfo>() {
            override fun onSuccess(infos: List<InstructionInfo>) {
                // An empty response leaves vInput blank and originValue null. Only the first
                // instruction is used when several are returned.
                if (!infos.isEmpty()) {
                    val instructionsInfo = infos[0]
                    originValue = instructionsInfo.instructions

                    vInput.setText(instructionsInfo.instructions)
                }
            }
        }.ui(ReqUi().loading(vLoading)))
    }

}
