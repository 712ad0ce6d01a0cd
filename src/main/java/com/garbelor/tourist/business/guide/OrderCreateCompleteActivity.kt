/*
 * Shows the summary of a newly created order, decoded from the "orderInfo" JSON extra in onCreate.
 * The order's fields fill the guide's avatar and name, the prices, the date range, the optional
 * car rows and the destinations. Two click handlers lead on from this screen. One opens a private
 * chat with the guide. The other queries the order again by order_no and opens OrderDetailActivity
 * with the result, so the detail screen gets fresh data rather than this intent's copy.
 */
package com.garbelor.tourist.business.guide

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.group.DestinationEntity
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.business.profile.OrderDetailActivity
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.zeroTrim
import io.rong.imlib.model.Conversation

class OrderCreateCompleteActivity : BaseActivity() {
    private lateinit var oi: OrderInfo

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_create_complete_activity)
        oi = fromJson(intent.getStringExtra("orderInfo"), OrderInfo::class.java)

        // 总费用
        this.findViewById<TextView>(R.id.vTotalPriceTip).text = AlignedTextUtils.justifyString("总费用", 4)
        this.findViewById<TextView>(R.id.vLocationTip).text = AlignedTextUtils.justifyString("目的地", 4)

        // 加载头像
        oi.guideIcon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, R.mipmap.default_avatar_183_test)

        // DisplayName
        this.findViewById<TextView>(R.id.vDisplayName).text = oi.guideDisplayName()

        // TotalPrice
        this.findViewById<TextView>(R.id.vTotalPrice).text = "￥" + oi.totalPrice.zeroTrim()

        // TimeInfo
        this.findViewById<TextView>(R.id.vTimeInfo).text = "" + oi.startTime.convertToTimeInfo("yyyy-MM-dd") + " 至 ${oi.endTime.convertToTimeInfo("yyyy-MM-dd")}"

        // Cost
        this.findViewById<TextView>(R.id.vCost).text = "￥" + oi.serverCharge.zeroTrim()

        // Cost-Car | Car-Day
        if (oi.isCar == 1) {
            this.findViewById<TextView>(R.id.vCostCar).text = "￥" + oi.carServerPrice.zeroTrim()
            this.findViewById<TextView>(R.id.vCostCar).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.vCostCarTip).visibility = View.VISIBLE

            this.findViewById<TextView>(R.id.vCarDay).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.vCarDayTip).visibility = View.VISIBLE
            // The day count is the number of entries in carTimeInfo; for example, 3 entries show
            // "3天", and null or empty shows "0天".
            if (null == oi.carTimeInfo || oi.carTimeInfo!!.isEmpty()) {
                this.findViewById<TextView>(R.id.vCarDay).text = "0天"
            } else {
                // If reading the size throws, the label falls back to "0天" instead of crashing.
                try {
                    this.findViewById<TextView>(R.id.vCarDay).text = "" + oi.carTimeInfo!!.size + "天"
                } catch (e: Exception) {
                    this.findViewById<TextView>(R.id.vCarDay).text = "0天"
                }
            }
        } else {
            this.findViewById<TextView>(R.id.vCostCar).visibility = View.GONE
            this.findViewById<TextView>(R.id.vCostCarTip).visibility = View.GONE
            this.findViewById<TextView>(R.id.vCarDay).visibility = View.GONE
            this.findViewById<TextView>(R.id.vCarDayTip).visibility = View.GONE
        }


        // Cost2
        this.findViewById<TextView>(R.id.vCost2).text = "￥" + oi.additionalCosts.zeroTrim()

        // OrderEndLocation
        try {
            oi.endLocation?.let {
                if (it.isNotEmpty()) {
                    val listDestEntity = fromJson<List<DestinationEntity>>(
                            it, object : TypeToken<List<DestinationEntity>>() {}.type
                    )
                    findViewById<TextView>(R.id.vLocation).text = listDestEntity.joinToString(" ")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Chat
        this.findViewById<TextView>(R.id.vEnterChat).setOnClickListener {
            // The chat target is the guide id as a string, with the same display name as the
            // header used for the title.
            startActivity(ConversationActivity::class.java, mapOf(
                    "targetId" to "${oi.guideId}",
                    "conversationType" to Conversation.ConversationType.PRIVATE.name,
                    "conversationTitle" to oi.guideDisplayName()
            ))
        }

        // Detail
        this.findViewById<TextView>(R.id.vDetail).setOnClickListener {
            // The order is fetched again by order_no, and the nested orderInfo of the response is
            // what gets serialized to the detail screen.
            requester(this).queryOrderInfo(oi.order_no).requestSchedulers().attach(this).subscribe(object : SimpleObserver<OrderInfo, OrderInfo>() {
                override fun onSuccess(o: OrderInfo) {
                    this@OrderCreateCompleteActivity.startActivity(OrderDetailActivity::class.java, mapOf(
                            "orderInfo" to toJson(o.orderInfo)
                    ))
                }
            }.ui(ReqUi().disable(this.findViewById<TextView>(R.id.vDetail)).toast()))
        }
    }
}
