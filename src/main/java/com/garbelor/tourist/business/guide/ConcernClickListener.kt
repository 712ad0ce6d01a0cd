/*
 * Toggles whether the user follows the guide shown in GuideDetailActivity. A click reads the
 * current follow state and asks the API to flip it. Only on success does it update the stored
 * flag, the label and the icon, post an EventBus refresh event and log an analytics event. The
 * observer is wrapped by sneaker, with in-progress and finished messages chosen from the state
 * before the click.
 */
package com.garbelor.tourist.business.guide

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.EmptyEntity
import org.greenrobot.eventbus.EventBus

class ConcernClickListener(
    private val activity: GuideDetailActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        // This is captured before the request. The request flag, the sneaker messages and the
        // analytics attentionType therefore all describe the action taken, not the resulting
        // state.
        val focused = activity.oi.isFocus()
        ApiServiceImpl.get().concernGuide(activity, activity.oi.userId, !focused, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            override fun onSuccess(entity: EmptyEntity) {
                // The flag is stored as a string: "1" after following and "0" after unfollowing.
                // The UI below reads the new state back through isFocus().
                activity.oi.isFocus = if (focused) "0" else "1"
                activity.findViewById<TextView>(R.id.vConcernText).text = if (activity.oi.isFocus()) "已关注" else "关注"
                activity.findViewById<ImageView>(R.id.vConcernImage).setImageResource(if (activity.oi.isFocus()) R.mipmap.orange_detail_concern_selected else R.mipmap.orange_detail_concern_normal)
                // Posts the guide's userId and the new follow state on the default EventBus under
                // MAIN_ORANGE_CONCERN_REFRESH.
                EventBus.getDefault().post(BusEvent(Bus.MAIN_ORANGE_CONCERN_REFRESH, activity.oi.userId, activity.oi.isFocus()))

                // Keys and values are matched by position. Gender 0 gives the first label, and any
                // other value gives the second.
                analyticsOnEvent(
                    activity,
                    "orange_attention_id",
                    arrayOf("level", "evaluation", "gender", "location", "userType", "clickPage", "attentionType"),
                    arrayOf("${activity.oi.lv}", activity.oi.rate(), if (activity.oi.gender == 0) "女" else "男", activity.oi.location, "导游", "详情页面", if (focused) "取消关注" else "关注")

                )
            }
        }.sneaker(activity, if (focused) "正在取消关注" else "正在关注", if (focused) "已取消关注" else "已关注"))
    }
}
