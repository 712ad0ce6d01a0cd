/*
 * Turns push payloads into app reactions in two ways. dispatch maps the JSON "type" field to
 * refresh events posted on the bus, and redirect stores a pending navigation target under the
 * "push" preferences. redirectTo later reads that target on MainActivity, switches the primary
 * menu or opens the raffle screen, and then clears it, so a stored target is normally acted on
 * once. A payload without a type reads as 0, which matches no branch in dispatch and makes
 * redirect fall back to the message screen.
 */
package com.garbelor.tourist

import com.garbelor.tourist.business.PrimaryMenuLayout
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.message.raffle.RaffleActivity

import org.json.JSONObject

/** 推送消息处理器 */
class PushDispatcher {
    companion object {
        fun dispatch(extra: JSONObject? = null) {
            // A push with no extra posts no event.
            if (extra == null) { return }

            // optInt yields 0 when "type" is missing or not numeric, and 0 matches none of the
            // branches below.
            val type = extra.optInt("type")
            // 按推送类型分发刷新事件
            when {
                type == 10001
                        || type == 10002
                        || type == 10003
                        || type == 10004 ->
                    // 更新群列表/信息
                    postEvent(Bus.GROUP_INFO_CHANGED)
                type == 10005 ->
                    // 更新消息列表
                    postEvent(Bus.PUSH_REFRESH_MESSAGE_INFO)
                type == 10007 ->
                    // 用户信息变更
                    postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                type == 10106 -> {
                    // 更新个人信息
                    postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                    // 更新消息列表
                    postEvent(Bus.PUSH_NEW_MESSAGE)
                }
                type == 11001 ->
                    postEvent(Bus.PUSH_NEW_MESSAGE)
                // The branches are tested top to bottom, so 10106 is taken by its own branch
                // before reaching this range, while e.g. 10150 lands here and posts the order,
                // group and new-message events.
                type in 10100..10199 -> {
                    // 订单状态改变
                    postEvent(Bus.PUSH_REFRESH_ORDER_INFO)
                    // 更新群信息
                    postEvent(Bus.GROUP_INFO_CHANGED)
                    // 更新消息列表
                    postEvent(Bus.PUSH_NEW_MESSAGE)
                }
                type == 10201
                        || type == 10202 ->
                    // 有新的中奖信息
                    postEvent(Bus.PUSH_NOTIFY_RAFFLE_RESULT)
                type == 10501
                        || type == 10502
                        || type == 10504
                        || type == 10505
                        || type == 10506 ->
                    postEvent(Bus.PUSH_NEW_MESSAGE)
                type == 10503
                        || type == 10507 -> {
                    // 更新消息列表
                    postEvent(Bus.PUSH_NEW_MESSAGE)
                    // 更新个人信息
                    postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                }
                // These are the same two types that redirect maps to the profile screen.
                type == 10901
                        || type == 10902 -> {
                    postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                    postEvent(Bus.LIVE_GROUP_REFRESH)
                }

            }
        }

        /** 记录点击通知后待跳转的界面，由 redirectTo 处理 */
        fun redirect(extra: JSONObject? = null) {
            // A missing extra still records the message screen as the target.
            if (extra == null) {
                spWrite(this,"push", "event", "message")
                return
            }
            // Only 10201 maps to raffle here; 10202, which dispatch treats like 10201, falls to
            // the message default.
            val type = extra.optInt("type")
            when {
                type == 10201 -> {
                    spWrite(this,"push", "event", "raffle")
                    // The group id is stored under its own key for redirectTo; optString yields an
                    // empty string when it is absent, and redirectTo then opens nothing.
                    spWrite(this,"push", "eventArgRaffleGroupId", extra.optString("groupId"))
                }
                type == 10901 || type == 10902 -> {
                    spWrite(this,"push", "event", "profile")
                }
                type == 10301 -> {
                    spWrite(this,"push", "event", "demandInfo")
                    // optLong yields 0 when demandId is absent.
                    spWrite(this,"push", "eventArgDemandId", extra.optLong("demandId"))
                }
                else -> spWrite(this,"push", "event", "message")
            }
        }

        /** 跳转到明确的界面 */
        fun redirectTo(activity: MainActivity) {
            // 判断推送跳转到指定界面
            val event = spReadString(this,"push", "event", "")
            // An empty or unrecognised event matches no branch and only reaches the clear below.
            when (event) {
                "message" -> {
                    val vPrimaryMenu = activity.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu)
                    // The message target passes 1 to switchToExpected, while profile passes 2.
                    vPrimaryMenu.switchToExpected(null, 1, false)
                }
                "raffle" -> {
                    // When not logged in, this returns from redirectTo and skips the clear at the
                    // end, so the raffle target stays stored.
                    if (!activity.isLogined()) return
                    val raffleGroupId = spReadString(this,"push", "eventArgRaffleGroupId", "")
                    if (raffleGroupId.isNotEmpty()) {
                        activity.startActivity(
                                RaffleActivity::class.java,
                            mapOf("groupId" to raffleGroupId)
                        )
                    }
                }
                "profile" -> {
                    val vPrimaryMenu = activity.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu)
                    vPrimaryMenu.switchToExpected(null, 2, false)
                }
            }
            // Clearing after handling stops the same target from being applied again on a later
            // call.
            spWrite(this,"push", "event", "")
        }
    }
}
