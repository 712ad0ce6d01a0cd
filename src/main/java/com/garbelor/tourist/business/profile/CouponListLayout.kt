/*
 * Shows one paged list of coupons inside a pull-to-refresh layout, with a coupon adapter and a
 * load-more footer combined in a vlayout DelegateAdapter. A caller starts it with
 * requestGetCouponList, which stores the filter arguments; pulling down reruns that query from
 * offset 0, and scrolling to the bottom reruns it from the current item count until fetchOver is
 * set. Each response goes to CouponListAdapter, which replaces or appends rows, and every row is
 * styled by the shared statusType.
 */
package com.garbelor.tourist.business.profile

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.Coupon
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class CouponListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val couponListAdapter = CouponListAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset sent with the next request: reset to 0 by refresh or reInitial, otherwise set to the
    // number of coupons already shown.
    private var currentIndex = 0
    // Taken from hideRefreshing after each page; while true, reaching the bottom sends no request.
    private var fetchOver = false
    // Last filter values, kept so the gestures can repeat the query; they stay null until
    // requestGetCouponList has run once, so that call must come before either gesture.
    private var couponStatus: String? = null
    private var overStatus: String? = null
    private var statusType = 1 //优惠券类型(1：未使用；2：已使用；3：过期)

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        // Coupon rows come first and the load-more footer follows them.
        vRecycler.initialAdapter(listOf(couponListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts where the shown rows end, e.g. offset 20 after two pages of
                // 10.
                currentIndex = couponListAdapter.itemCount
                requestGetCouponList(couponStatus!!, overStatus!!, statusType)
            }
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestGetCouponList(couponStatus!!, overStatus!!, statusType)
        }, vRecycler)
    }

    /**
     * Loads the next page of coupons starting at currentIndex; reInitial restarts from the first page.
     */
    fun requestGetCouponList(couponStatus: String, overStatus: String, statusType: Int, reInitial: Boolean = false) {
        if (reInitial) {
            currentIndex = 0
        }
        this.statusType = statusType
        this.couponStatus = couponStatus
        this.overStatus = overStatus
        // Passes true only for a first-page load.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so the callback can compare it with the adapter state when the response
        // arrives.
        val requestIndex = currentIndex
        requester().getCouponList(requestIndex, Candy.FETCH_SIZE, "", couponStatus, "", overStatus)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Coupon, Coupon>() {

                    override fun onSuccess(o: Coupon) {
                        // Drops stale pages. Offset 0 is always accepted; any other offset only if
                        // it still equals the item count, e.g. a page asked for at 20 is ignored
                        // if a refresh has since reset the list to 10 rows.
                        if (requestIndex != 0 && requestIndex != couponListAdapter.itemCount) return
                        // Uses the offset taken when the request was sent.
                        couponListAdapter.append(o.couponList, requestIndex == 0)
                        // The empty view shows only when no coupon is left after this page.
                        layEmpty.visibility = if (couponListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Its result decides whether further bottom scrolls keep paging.
                        fetchOver = loadMoreAdapter.hideRefreshing(couponListAdapter.itemCount, o.couponList.size.toInt())
                    }

                }.ui(ReqUi().pull(layRefresh)))
    }

    // Inner class so the ViewHolder can read the outer layout's statusType when it binds.
    inner class CouponListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = ArrayList<Coupon>()

        /**
         * With reset the list is replaced and fully redrawn; otherwise the page is added at the
         * end.
         */
        fun append(sourceList: List<Coupon>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // Start index is the old size, e.g. 20 rows plus 10 new gives size 30, so rows 20
                // to 29 are inserted.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_list, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only ever creates this ViewHolder type.
            holder as ViewHolder
            holder.refresh(dataList[position])
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            lateinit var coupon: Coupon
            private val item_coupon_list_con: LinearLayout = itemView.findViewById(R.id.item_coupon_list_con)
            private val item_coupon_list_value: TextView = itemView.findViewById(R.id.item_coupon_list_value)
            private val item_coupon_list_condition: TextView = itemView.findViewById(R.id.item_coupon_list_condition)
            private val item_coupon_list_name: TextView = itemView.findViewById(R.id.item_coupon_list_name)
            private val item_coupon_list_status: TextView = itemView.findViewById(R.id.item_coupon_list_status)
            private val item_coupon_list_desc: TextView = itemView.findViewById(R.id.item_coupon_list_desc)
            private val item_coupon_list_user_time: TextView = itemView.findViewById(R.id.item_coupon_list_user_time)

            fun refresh(c: Coupon) {
                coupon = c
                // statusType is read at bind time, so a later requestGetCouponList with another
                // type changes how rows bound afterwards look.
                if (statusType == 1) {
                    item_coupon_list_con.setBackgroundResource(R.mipmap.coupon_bg_active)
                } else {
                    item_coupon_list_con.setBackgroundResource(R.mipmap.coupon_bg_normal)
                }
                item_coupon_list_value.text = coupon.couponObj.discountPrice
                item_coupon_list_condition.text = "满" + coupon.couponObj.fullPrice + "元可用"
                item_coupon_list_name.text = coupon.couponObj.couponName
                item_coupon_list_desc.text = coupon.couponObj.desc

                // Used coupons show their use time; the other types show the end of validity.
                if (statusType == 2) {
                    item_coupon_list_user_time.text = coupon.useTime.secondsDayTimeInfo() + "使用"
                } else {
                    item_coupon_list_user_time.text = "有效期至" + coupon.endTime.secondsDayTimeInfo()
                }

                // Only expired lists set the status label; the other types leave it unchanged.
                if (statusType == 3) {
                    item_coupon_list_status.text = "已过期"
                }

            }

        }


    }


}
