/*
 * Supplies one vlayout section that lists orders in a linear layout and binds each one to an order
 * card. The adapter owns the list: set replaces it, add appends a page, and refreshOrderStatus
 * copies a new status onto rows with the same order number. Each ViewHolder keeps its bound order
 * in a field that its flow-menu callback reads, so clicks and menu actions work on whichever order
 * was bound last. Binding fills in the dates, the per-day service charge, destinations parsed from
 * JSON, and the car cost and day count when the order includes a car.
 */
package com.garbelor.tourist.business.profile

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.activity
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.group.DestinationEntity
import com.garbelor.tourist.calendar
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.zeroTrim

class OrderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    var status = 0
    val layoutHelper = LinearLayoutHelper()
    private val dataList = mutableListOf<OrderInfo>()


    /**
     * The same layoutHelper instance is returned each time, so settings applied through the public
     * field reach the layout.
     */
    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    /**
     * Replaces every row and rebinds them all; an empty list clears the section.
     */
    fun set(sourceList: List<OrderInfo>) {
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    /**
     * Only the appended range is announced, starting at the old size: with 10 rows and 5 new ones,
     * rows 10 to 14 are inserted.
     */
    fun add(sourceList: List<OrderInfo>) {
        val start = dataList.size
        dataList.addAll(sourceList)
        notifyItemRangeInserted(start, sourceList.size)
    }

    /**
     * The loop does not stop at the first match, so every row with the same order_no is updated.
     * Only orderStatus is copied, and the stored object is changed in place.
     */
    fun refreshOrderStatus(data: OrderInfo) {
        for (index in 0 until dataList.size) {
            if (dataList[index].order_no == data.order_no) {
                dataList[index].orderStatus = data.orderStatus
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.order_list_content, parent, false)
        return ViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder is the only place holders are made.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position], position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        var pos = -1
        /**
         * Assigned in refresh; reading it earlier, for example through the callback, throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var o: OrderInfo

        private val vLocationTip: TextView = itemView.findViewById(R.id.vLocationTip)
        private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
        private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
        private val vStatus: TextView = itemView.findViewById(R.id.vStatus)
        private val vTimeInfo: TextView = itemView.findViewById(R.id.vTime)
        private val vCost: TextView = itemView.findViewById(R.id.vCost)
        private val vCost2: TextView = itemView.findViewById(R.id.vCost2)
        private val vCostCar: TextView = itemView.findViewById(R.id.vCostCar)
        private val vCostCarTip: TextView = itemView.findViewById(R.id.vCostCarTip)
        private val vCarDay: TextView = itemView.findViewById(R.id.vCarDay)
        private val vCarDayTip: TextView = itemView.findViewById(R.id.vCarDayTip)
        private val vLocation: TextView = itemView.findViewById(R.id.vLocation)
        private val lFlowMenu: OrderFlowMenuLayout = itemView.findViewById(R.id.layFlowMenu)


        /**
         * Created once per holder and reads o only when called, so a recycled holder acts on the
         * order it currently shows.
         */
        private val funCallback = object : OrderFlowMenuLayout.SimpleCallbackImpl() {

            override fun getContext(): Activity = itemView.activity()

            override fun getOrderInfo(): OrderInfo = o
        }

        init {
            itemView.setOnClickListener {
                funCallback.visitorOpenDetail()
            }
            lFlowMenu.cb = funCallback
            lFlowMenu.setView("list")
            // This label is the same for every order, so it is set once when the holder is
            // created.
            vLocationTip.text = AlignedTextUtils.justifyString("目的地", 4)
        }

        fun refresh(orderInfo: OrderInfo, position: Int) {
            o = orderInfo
            pos = position


            val otherAvatarUrl = orderInfo.guideIcon
            val otherNickname = orderInfo.guideDisplayName()
            vDisplayName.text = otherNickname
            otherAvatarUrl.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
            // Shows the period as start date, 至, end date, each formatted as yyyy-MM-dd.
            vTimeInfo.text = "" + o.startTime.convertToTimeInfo("yyyy-MM-dd") + '至' + o.endTime.convertToTimeInfo("yyyy-MM-dd")
            val intervalDay = Candy.timeInterval(o.startTime.calendar(), o.endTime.calendar())

            val orderServiceCharge = o.serverCharge
            // The per-day suffix appears only when the interval is more than 1. With a trimmed
            // charge X and an interval of 3 the text is ￥X/天 *3; with 1 or less it is just ￥X.
            vCost.text = "￥" + orderServiceCharge.zeroTrim() + "" + (if (intervalDay > 1) "/天 *$intervalDay" else "")
            vCost2.text = "￥" + o.additionalCosts.zeroTrim()
            // Cleared first so a recycled row does not keep the previous order's destinations when
            // endLocation is empty or fails to parse.
            vLocation.text = ""
            try {
                val endLocation = o.endLocation
                if (!endLocation.isNullOrEmpty()) {
                    val endLocationList = fromJson<List<DestinationEntity>>(endLocation!!, object : TypeToken<List<DestinationEntity>>() {}.type)
                    // Each destination is shown by its toString, separated by spaces.
                    vLocation.text = endLocationList.joinToString(" ")
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }


            val car = o.isCar
            // The car fields are shown only when isCar is exactly 1; null or any other value hides
            // all four views.
            if (car != null && car == 1) {
                vCostCar.visibility = View.VISIBLE
                vCostCarTip.visibility = View.VISIBLE
                vCarDay.visibility = View.VISIBLE
                vCarDayTip.visibility = View.VISIBLE

                vCostCar.text = "￥" + o.carServerPrice.zeroTrim() + ""

                // The day count is the number of carTimeInfo entries; a null or empty list shows
                // 0天.
                o.carTimeInfo?.let {
                    if (it.isNotEmpty()) {
                        try {
                            vCarDay.text = "${o.carTimeInfo!!.size}天"
                        } catch (e: Exception) {
                            vCarDay.text = "0天"
                        }

                    } else {
                        vCarDay.text = "0天"
                    }
                } ?: run {
                    vCarDay.text = "0天"
                }


            } else {
                vCostCar.visibility = View.GONE
                vCostCarTip.visibility = View.GONE
                vCarDay.visibility = View.GONE
                vCarDayTip.visibility = View.GONE
            }



            vStatus.text = o.orderStatusDesc()
            // A null status is passed to the menu as 0.
            lFlowMenu.refreshByOrderStatus(o.orderStatus ?: 0, o.refundNum)

        }
    }
}
