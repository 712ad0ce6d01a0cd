package com.garbelor.tourist.business.profile

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.explain.ExplainOrderDetailActivity
import com.garbelor.tourist.business.explain.ExplainOrderPayActivity
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.utils.GlideOptions

/**
 * Rows of the three explain-booking lists of MyExplainOrderListActivity. With waitPay a row opens
 * the payment of its order, otherwise the booked session.
 */
class ExplainOrderListAdapter(private val waitPay: Boolean) : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    private val dataList = ArrayList<Activity>()

    fun append(sourceList: List<Activity>, reset: Boolean) {
        if (reset) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        } else {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_explain_order_list, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    override fun getItemCount(): Int = dataList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vIcon = itemView.findViewById<ImageView>(R.id.vIcon)
        private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
        private val vTime = itemView.findViewById<TextView>(R.id.vTime)
        private val vStatus = itemView.findViewById<TextView>(R.id.vStatus)
        private val vMoney = itemView.findViewById<TextView>(R.id.vMoney)
        private lateinit var activity: Activity

        init {
            itemView.setOnClickListener {
                // A row's own id is the session id unless the row carries activityId.
                val activityId = (if ((activity.activityId ?: 0) > 0) activity.activityId else activity.id).toString()
                if (waitPay) {
                    itemView.startActivity(ExplainOrderPayActivity::class.java, mapOf("order_no" to (activity.orderNo ?: ""), "activity_id" to activityId))
                } else {
                    itemView.startActivity(ExplainOrderDetailActivity::class.java, mapOf("activity_id" to activityId))
                }
            }
        }

        fun refresh(a: Activity) {
            activity = a
            val guide = try { a.guideObj } catch (e: Exception) { null }
            val product = try { a.productObj } catch (e: Exception) { null }
            guide?.icon.asImageInto(vIcon, GlideOptions.Circle)
            vTitle.text = product?.title ?: ""
            vTime.text = "${a.startTime.secondsDayTimeInfo()} 开始"
            if (waitPay) {
                vStatus.text = "待支付"
                vStatus.setTextColor(0xffffa100.toInt())
            } else {
                val status = a.status ?: 0
                vStatus.text = a.getStatusLabel(status)
                vStatus.setTextColor(a.getStatusColor(status))
            }
            vMoney.text = "${a.orderMoney ?: a.money ?: ""}元"
        }
    }
}
