/*
 * Shows a paged list of usable coupons for an order total and returns the one the user taps, or an
 * empty coupon from the title menu, as JSON. Each page is requested from currentIndex. A pull
 * refresh resets currentIndex to 0 and clears fetchOver, while scrolling to the bottom sets it to
 * the number of rows already loaded. CouponAdapter shows the coupons and LoadMoreAdapter shows the
 * footer. The footer's hideRefreshing sets fetchOver, which stops loading on scroll until the next
 * refresh.
 */
package com.garbelor.tourist.business.explain

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.BaseActivity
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
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.toJson
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.explain_order_choose_coupon_activity.*

/**
 * Picks a coupon for an explain order (for RequestCode.CODE_COUPON). Extra "discountPrice" is
 * the order total the coupon must fit. The result "result" is the chosen Coupon as JSON; the
 * title menu returns a coupon with no id, which means "no coupon".
 */
class ExplainOrderChooseCouponActivity : BaseActivity() {

    private val couponAdapter = CouponAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    // Sent unchanged with every request; empty when the extra is missing.
    private var discountPrice = ""
    // Offset of the next page to request. An offset of 0 means a fresh list that replaces the
    // current one.
    private var currentIndex = 0
    // Set from hideRefreshing once a page reports no more data. It blocks loading on bottom scroll
    // until a pull refresh clears it.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.explain_order_choose_coupon_activity)
        layTitle?.title("选择优惠券")
        layTitle?.addTextMenu("不使用")?.setOnClickListener {
            setResultAndFinish(arrayOf("result"), arrayOf(toJson(Coupon())))
        }

        discountPrice = intent.getStringExtra("discountPrice") ?: ""

        // Coupons come first and the load-more footer second, so the footer always follows the
        // last coupon.
        vRecycler.initialAdapter(listOf(couponAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already held; for example, with 20 coupons
                // shown the request starts at 20.
                currentIndex = couponAdapter.itemCount
                requestGetCouponList()
            }
        })
        // A pull restarts from offset 0, which replaces the whole list when the answer arrives.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestGetCouponList()
        }, vRecycler)

        requestGetCouponList()
    }

    /**
     * Usable coupons (couponStatus "0") for the order total, asked the same way as the prepare
     * screen asks for its default coupon.
     */
    private fun requestGetCouponList() {
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Copied because currentIndex can change before the answer arrives; the callback judges
        // the answer by the offset it was requested for.
        val requestIndex = currentIndex
        requester().getCouponList(requestIndex, Candy.FETCH_SIZE, "", "0", discountPrice, "0")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Coupon, Coupon>() {
                    override fun onSuccess(o: Coupon) {
                        // Drops a stale page: a later page is applied only if the list still ends
                        // where that page starts. For example, a page requested from 20 is dropped
                        // if a refresh has meanwhile left 10 rows. A first page is always applied.
                        if (requestIndex != 0 && requestIndex != couponAdapter.itemCount) return
                        // An offset of 0 replaces the list; any other offset appends to it.
                        couponAdapter.append(o.couponList, requestIndex == 0)
                        // The empty view shows only when no coupon is held after this page.
                        layEmpty.visibility = if (couponAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing receives the total held and the size of this page, and
                        // its result decides whether more pages may follow.
                        fetchOver = loadMoreAdapter.hideRefreshing(couponAdapter.itemCount, o.couponList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    inner class CouponAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<Coupon>()

        /**
         * With reset, the list is replaced and fully redrawn. Otherwise only the new range is
         * announced; for example, 20 held plus 10 new inserts 10 items starting at 20.
         */
        fun append(sourceList: List<Coupon>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        /**
         * The coupons form one vertical linear section in the delegate layout.
         */
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_list, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val item_coupon_list_con: View = itemView.findViewById(R.id.item_coupon_list_con)
            private val item_coupon_list_value: TextView = itemView.findViewById(R.id.item_coupon_list_value)
            private val item_coupon_list_condition: TextView = itemView.findViewById(R.id.item_coupon_list_condition)
            private val item_coupon_list_name: TextView = itemView.findViewById(R.id.item_coupon_list_name)
            private val item_coupon_list_desc: TextView = itemView.findViewById(R.id.item_coupon_list_desc)
            private val item_coupon_list_user_time: TextView = itemView.findViewById(R.id.item_coupon_list_user_time)
            /**
             * Bound by refresh before the row is shown, and read by the click.
             */
            private lateinit var coupon: Coupon

            init {
                itemView.setOnClickListener {
                    setResultAndFinish(arrayOf("result"), arrayOf(toJson(coupon)))
                }
            }

            fun refresh(c: Coupon) {
                coupon = c
                // Every row uses the active background, because only usable coupons (status "0")
                // are requested.
                item_coupon_list_con.setBackgroundResource(R.mipmap.coupon_bg_active)
                item_coupon_list_value.text = coupon.couponObj.discountPrice
                // Example: a fullPrice of 100 reads 满100元可用.
                item_coupon_list_condition.text = "满" + coupon.couponObj.fullPrice + "元可用"
                item_coupon_list_name.text = coupon.couponObj.couponName
                item_coupon_list_desc.text = coupon.couponObj.desc
                item_coupon_list_user_time.text = "有效期至" + coupon.endTime.secondsDayTimeInfo()
            }
        }
    }
}
