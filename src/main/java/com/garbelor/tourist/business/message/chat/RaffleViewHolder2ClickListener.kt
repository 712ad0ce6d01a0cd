/*
 * On a raffle message click, requests the group's raffle info for the current user and routes the
 * result to RaffleActiveObserver while a loading dialog shows. The group view supplies the current
 * user and the requester, and the request is attached to it. The group property stays public
 * because the observer starts the raffle screen from it.
 */
package com.garbelor.tourist.business.message.chat

import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.currUser
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester

class RaffleViewHolder2ClickListener(
        val group: ViewGroup,
        private val holder: ConversationAdapter1.RaffleViewHolder2
) : View.OnClickListener {
    override fun onClick(v: View) {
        // 判断是否为游客，获取群抽奖活动信息
        val groupId = holder.mt.message.targetId
        val visitorId = group.currUser().userId
        group.requester()
                .raffleActive(groupId, visitorId)
                .requestSchedulers()
                .attach(group)
                .subscribe(RaffleActiveObserver(this, groupId)
                        .ui(ReqUi()
                                .loadingDialog(group, "正在加载抽奖活动信息..")
                        )
                )
    }
}
