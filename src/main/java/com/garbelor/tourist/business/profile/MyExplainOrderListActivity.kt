/*
 * Shows the user's booked explanation orders as three pages with tab titles, one page per order
 * state. The three page layouts are created once in onCreate and reused by the adapter. Each time
 * the pager instantiates a page, that layout's list load is triggered with true and the layout is
 * added to the container. destroyItem removes it again.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import kotlinx.android.synthetic.main.activity_my_explain_order_list.*

import java.util.Arrays

class MyExplainOrderListActivity : BaseActivity() {

  lateinit var waitPayLayout: ExplainOrderListWaitPayLayout
  lateinit var waitingLayout: ExplainOrderListWaitingLayout
  lateinit var overLayout: ExplainOrderListOverLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_my_explain_order_list)
    layTitle?.title("预约的讲解")

    vPager.apply {
      waitPayLayout = ExplainOrderListWaitPayLayout(context)
      waitingLayout = ExplainOrderListWaitingLayout(context)
      overLayout = ExplainOrderListOverLayout(context)

      adapter = object : PagerAdapter() {
        // The title order must match the positions in instantiateItem: 0 is the wait-pay layout, 1
        // is the waiting layout and 2 is the over layout. The list's size also sets the page
        // count.
        val list = Arrays.asList("待支付", "拼单中", "已结束")

        override fun instantiateItem(container: ViewGroup, position: Int): Any = when (position) {
          0 -> waitPayLayout.apply {
            requestGetUnPaySubscribeList(true)
            container.addView(this)
          }
          1 -> waitingLayout.apply {
            getSubsribeList(true)
            container.addView(this)
          }
          2 -> overLayout.apply {
            getSubscribeList(true)
            container.addView(this)
          }
          else -> View(container.context)
        }


        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
          container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any) = view == obj

        override fun getCount() = list.size

        override fun getPageTitle(position: Int) = list[position]
      }
    }

    // The tab strip is bound after the adapter is assigned, so it can read the page count and
    // titles from it.
    vSmartTab.setViewPager(vPager)

  }
}
