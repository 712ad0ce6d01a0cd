/*
 * Lists recommended explain products page by page in a vlayout RecyclerView made of ProductAdapter
 * followed by LoadMoreAdapter. requestHomeProductList fetches from currentIndex. Scrolling to the
 * bottom moves currentIndex to the loaded count and fetches the next page unless fetchOver is set,
 * while reInitial restarts at 0 so the response replaces the list. Each request takes a new
 * requestSeq, and its response is dropped if a newer request has started since. The RecyclerView
 * is exposed as scrollableView for MainHomePageLayout.
 */
package com.garbelor.tourist.business.home

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.ProductInfo
import com.garbelor.tourist.business.explain.ProductDetailActivity
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.main_home_page_item_list.view.*

/**
 * 首页“推荐讲解产品”页：推荐的讲解产品，滑到底部加载下一页
 */
class MainHomeExplainListLayout(context: Context) : FrameLayout(context), MainHomePageLayout.ScrollableViewProvider {

    val productAdapter = ProductAdapter()
    val loadMoreAdapter = LoadMoreAdapter()
    // Offset of the next request; at 0 the response replaces the list.
    private var currentIndex = 0
    // While true, the bottom listener requests nothing more. Its value comes from
    // LoadMoreAdapter.hideRefreshing after each successful page.
    private var fetchOver = false
    // Only the response of the latest request is applied.
    private var requestSeq = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.main_home_page_item_list, this)

        vRecycler.initialAdapter(listOf(productAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next offset is the number already loaded, e.g. with 20 products the next
                // request starts at 20.
                currentIndex = productAdapter.itemCount
                requestHomeProductList()
            }
        })
    }

    fun requestHomeProductList(reInitial: Boolean = false) {
        if (reInitial) {
            currentIndex = 0
        }
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so that the response is placed according to the offset it asked for, even if
        // currentIndex changes in the meantime.
        val index = currentIndex
        // Example: a reset (seq 3) starts while the page at 20 (seq 2) is still loading, so the
        // seq 2 response is ignored.
        val seq = ++requestSeq
        // isRecommend "1": only the recommended products.
        requester().getProductList(currentIndex, Candy.FETCH_SIZE, "1")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ProductInfo, ProductInfo>() {
                    override fun onSuccess(o: ProductInfo) {
                        if (seq != requestSeq) return
                        val productList = o.productList
                        // A first-page response replaces the list; any other page is appended.
                        productAdapter.append(productList, index == 0)
                        layEmpty.visibility = if (productAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(productAdapter.itemCount, productList.size)
                    }
                })
    }

    override val scrollableView: View
        get() = vRecycler

    class ProductAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        private val dataList = ArrayList<ProductInfo>()

        fun append(sourceList: List<ProductInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // Notifies only the new range, e.g. 20 existing plus 10 new products gives
                // positions 20 to 29.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_home_explain_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            /**
             * Set in refresh; a row is bound before it is shown, so it is always set before a
             * click can happen.
             */
            private lateinit var product: ProductInfo

            init {
                itemView.setOnClickListener {
                    // The id is passed as a String extra.
                    itemView.startActivity(ProductDetailActivity::class.java, mapOf("product_id" to product.id.toString()))
                }
            }

            fun refresh(product: ProductInfo) {
                this.product = product
                product.videoThumb.asImageInto(vCover)
                vTitle.text = product.title ?: ""
                // "导游名 · 评分 4.8 · 12人已预约"; missing parts are left out.
                vInfo.text = listOfNotNull(
                        product.guideName?.takeIf { it.isNotEmpty() },
                        product.evaScore?.takeIf { it.isNotEmpty() }?.let { "评分 ${it.zeroTrim()}" },
                        product.orderCount?.let { "${it}人已预约" }
                ).joinToString(" · ")
            }
        }
    }
}
