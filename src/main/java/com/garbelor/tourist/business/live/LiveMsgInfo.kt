package com.garbelor.tourist.business.live

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.resp.LiveGiftInfo

class LiveMsgInfo: BaseEntity() {
    var content: String? = null// 文本消息内容
    var gift: LiveGiftInfo? = null//礼物消息内容
    var liveStatus: Int? = null// 直播状态（1 直播中， 2 录播中）
    var liveTime: Int? = null// 直播已进行时间
    var sender: LiveAccountInfo? = null// 发送人
    /**
     * Defaults to creation time, integer-divided into seconds, so 1500 ms becomes 1.
     */
    var sendTime: Long = System.currentTimeMillis()/1000//发送时间，单位秒
    var type: Int? = null//消息类型： 1 文本消息， 2礼物消息， 4第三人入场欢呼
}
