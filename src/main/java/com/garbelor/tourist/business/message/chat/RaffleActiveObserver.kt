/*
 * Handles the group raffle lookup and opens the raffle screen, started from the listener's group
 * view, when the user counts as a visitor. Prize name and level are passed only when isLuckDraw is
 * "1"; otherwise only groupId is sent. A non-visitor gets a toast saying there is no raffle.
 */
package com.garbelor.tourist.business.message.chat

import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.business.message.raffle.RaffleActiveInfo
import com.garbelor.tourist.business.message.raffle.RaffleActivity
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toast

class RaffleActiveObserver(private val listener: RaffleViewHolder2ClickListener, private val groupId: String) : SimpleObserver<RaffleActiveInfo, RaffleActiveInfo>() {
    override fun onSuccess(o: RaffleActiveInfo) {
        // Both flags are strings compared against "1"; null or any other value takes the else
        // branch.
        if ("1" == o.isVisitor) {
            if ("1" == o.isLuckDraw) {
                listener.group.startActivity(RaffleActivity::class.java, mapOf("prizeName" to o.prizeName, "prizeLv" to o.prizeLv, "groupId" to groupId))
            } else {
                listener.group.startActivity(RaffleActivity::class.java, mapOf("groupId" to groupId))
            }
        } else {
            toast("对不起，暂无团内抽奖活动！")
        }
    }
}
