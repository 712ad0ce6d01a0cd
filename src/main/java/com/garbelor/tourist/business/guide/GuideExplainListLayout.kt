/*
 * A tab view that lists one guide's explain products in pages, built from a refresh layout whose
 * recycler chains the product rows with a load-more footer. The host calls requestGetProductList
 * with the guide's user id. The id is stored so that scrolling to the bottom fetches later pages
 * for the same guide. Each response replaces the rows when its offset is 0 and appends them
 * otherwise, and the footer's hideRefreshing result is kept to stop paging. The recycler is
 * exposed to the page as this tab's scrollable view.
 */
package com.garbelor.tourist.business.guide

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
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.ProductInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.explain.ProductDetailActivity
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

/**
 * 讲解预约 tab of GuideInfoPageLayout: the explain products of a certified guide. A row opens the
 * product.
 */
class GuideExplainListLayout(context: Context) : FrameLayout(context), GuideInfoPageLayout.ScrollableViewProvider {

    private val productAdapter = GuideProductAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    private var currentIndex = 0
    private var fetchOver = false
    // Null until the first requestGetProductList call, so until then reaching the bottom requests
    // nothing.
    private var mUserId: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(productAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already held: offset 20 once 20 products are
                // shown.
                currentIndex = productAdapter.itemCount
                mUserId?.also { requestGetProductList(it, false) }
            }
        })
    }

    fun requestGetProductList(userId: String, reInitial: Boolean) {
        // reInitial restarts from offset 0 and allows paging again; without it the call continues
        // from currentIndex.
        if (reInitial) {
            currentIndex = 0
            fetchOver = false
        }
        // Kept so that later pages are fetched for the same user.
        mUserId = userId
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so that the response is checked against its own offset, not against a
        // currentIndex changed in the meantime.
        val requestIndex = currentIndex
        requester().getGuideProductList(userId, requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ProductInfo, ProductInfo>() {
                    override fun onSuccess(o: ProductInfo) {
                        // A later page is dropped when its offset no longer equals the rows held,
                        // for example a page for offset 20 that arrives after a reload left 10
                        // rows.
                        if (requestIndex != 0 && requestIndex != productAdapter.itemCount) return
                        productAdapter.append(o.productList, requestIndex == 0)
                        layEmpty.visibility = if (productAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing is given the row total and the size of this page, and its
                        // result becomes fetchOver, which gates the scroll listener.
                        fetchOver = loadMoreAdapter.hideRefreshing(productAdapter.itemCount, o.productList.size)
                    }
                })
    }

    // Hands the recycler, not this FrameLayout, to GuideInfoPageLayout as the view that scrolls.
    override fun getScrollableView(): View = vRecycler

    class GuideProductAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<ProductInfo>()

        fun append(sourceList: List<ProductInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // Only the appended range is announced: 20 held and 10 received notifies positions
                // 20 to 29.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_explain_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vInfo = itemView.findViewById<TextView>(R.id.vInfo)
            private lateinit var pi: ProductInfo

            init {
                itemView.setOnClickListener {
                    itemView.startActivity(ProductDetailActivity::class.java, mapOf("product_id" to pi.id.toString()))
                }
            }

            fun refresh(productInfo: ProductInfo) {
                pi = productInfo
                pi.videoThumb.asImageInto(vCover)
                vTitle.text = pi.title ?: ""
                // Missing values fall back: a null speechCount and a null evaScore give 已讲解0次
                // 评分暂无.
                vInfo.text = "已讲解${pi.speechCount ?: 0}次  评分${pi.evaScore ?: "暂无"}"
            }
        }
    }
}
