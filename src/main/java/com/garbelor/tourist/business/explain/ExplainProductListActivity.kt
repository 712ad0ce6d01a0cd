/*
 * Shows products as a swipeable carousel with a "current / total" indicator, plus a title menu
 * entry that opens the user's order list. onCreate configures the pager and its adapter, then
 * makes one product-list request. On success, the response count goes into size and the product
 * list goes to the adapter, which builds one ExplainProductItemLayout per page.
 */
package com.garbelor.tourist.business.explain

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.ProductInfo
import com.garbelor.tourist.business.profile.MyExplainOrderListActivity
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.view.ViewPager2
import com.garbelor.tourist.view.ZoomOutPagerTransformer

import org.jetbrains.anko.dip

class ExplainProductListActivity : BaseActivity() {

    private val productAdapter = ProductAdapter()
    /**
     * The indicator's total comes from the response's count, not from the adapter's list length.
     * It stays 0 until the request succeeds.
     */
    private var size: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain_product_list)
        layTitle!!.addTextMenu("我的预约")
        findViewById<LinearLayout>(R.id.vTitleMenu).setOnClickListener { startActivity(MyExplainOrderListActivity::class.java) }
        val vp = findViewById<ViewPager2>(R.id.explain_product_list_vp)
        vp.pageMargin = vp.dip(12)
        // Pages within three positions of the current one stay built, so short swipes back and
        // forth reuse them.
        vp.offscreenPageLimit = 3
        vp.setPageTransformer(false, ZoomOutPagerTransformer(1f))
        vp.adapter = productAdapter
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // position is zero-based, so the first of 5 pages reads "1 / 5".
                findViewById<TextView>(R.id.explain_product_list_indicator).text = "${position + 1} / $size"

            }
        })
        requestHomeProductList()
    }

    private fun requestHomeProductList() {
        requester().getProductList(0, 0, "")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ProductInfo, ProductInfo>() {
                    override fun onSuccess(o: ProductInfo) {
                        size = o.count
                        // The pager has no pages before this response arrives, so the indicator
                        // starts at the first page.
                        findViewById<TextView>(R.id.explain_product_list_indicator).text = "1 / $size"
                        productAdapter.set(o.productList)
                    }
                })
    }

    inner class ProductAdapter : PagerAdapter() {

        private val dataList: MutableList<ProductInfo> = ArrayList()

        /**
         * Replaces the whole list; notifyDataSetChanged makes the pager read getCount again.
         */
        fun set(dataList: List<ProductInfo>) {
            this.dataList.clear()
            this.dataList.addAll(dataList)
            notifyDataSetChanged()
        }

        /**
         * The page view itself is the page key: isViewFromObject compares it with the view, and
         * destroyItem casts it back to a View to remove it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val ele = ExplainProductItemLayout(container.context)
            ele.initData(dataList[position])
            container.addView(ele)
            return ele
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int = dataList.size
    }
}
