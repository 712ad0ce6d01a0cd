/*
 * Live group response model that nests copies of itself: extraReal returns data, which may carry
 * one group in groupObj or several in groupList, along with live info, guide and earnings fields.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveGroupInfo : ApiEntity() {
    // 群组创建时，返回这个字段
    var groupId: String? = null
    var liveInfoList: List<LiveScenicSpotLiveInfo>? = null
    var liveInfoObj: LiveScenicSpotLiveInfo? = null
    var scoreNum: String? = null
    var groupOwner: String? = null// 群主id
    var groupStatus: String? = null// 直播间状态
    var groupName: String? = null// 直播名称
    var type: Int? = null// 二维码类型(0:分享直播，1:个人主页，2：城市列表，3：首页)
    var isOpenCode: Int? = null// 是否有管理员代码（1：有，0：没有）
    var image: String? = null// 景点图片
        /**
         * The setter is private, so outside code can read the image but cannot change it.
         */
        private set

    /**
     * Unlike the nullable fields, reading groupList before it is set throws.
     */
    lateinit var groupList: List<LiveGroupInfo>
    var audienceCount = 0// 收听导游直播人数
    var endLocation: String? = null// 直播结束地点
    var groupObj: LiveGroupInfo? = null
    var groupProfit = 0f// 导游分账比例
    lateinit var data: LiveGroupInfo
    var receiveGifts = 0// 获得的礼物
    var identificationCode: String? = null // 业务系统导游的工作ID号
    var guideObj: GuideInfo? = null // 直播列表的导游

    @Throws(Exception::class)
    override fun extraReal(): Any = data
}
