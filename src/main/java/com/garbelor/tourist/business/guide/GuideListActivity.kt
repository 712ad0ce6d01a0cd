/*
 * Loads the guide types when the screen is created. On success it builds a ViewPager with one
 * GuideListLayout per type and links it to the tab strip. Each page view is created the first time
 * its position is instantiated, requests its own guide list at that moment and is kept in layouts,
 * so returning to a page reuses the view and its data. initTypeId is read before the request so
 * that initPager can select the matching tab once the types arrive.
 */
package com.garbelor.tourist.business.guide

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GuideTypeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.view.SmartTabLayout1

/**
 * 导游列表: one tab per guide type, each a GuideListLayout. The optional extra "initTypeId" (a
 * type id as a String, e.g. "2") picks the tab shown first. The title menu opens the filter.
 */
class GuideListActivity : BaseActivity() {

    /**
     * Null when the extra is absent; then no tab matches and the first page stays selected.
     */
    private var initTypeId: String? = null
    private val guideTypeList = ArrayList<GuideTypeInfo>()
    // One list per type, built when its page is first shown and kept afterwards.
    private val layouts = HashMap<Int, GuideListLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_list_activity)
        layTitle?.title("找导游")
        layTitle?.addImageMenu(R.mipmap.orange_filter)?.setOnClickListener {
            startActivity(GuideFilterActivity::class.java)
        }

        initTypeId = intent.getStringExtra("initTypeId")

        // The pager is built only from onSuccess, so until the types arrive the screen has no
        // pages.
        requestQueryGuideType()
    }

    private fun requestQueryGuideType() {
        requester().queryGuideType()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<GuideTypeInfo>, GuideTypeInfo>() {
                    override fun onSuccess(o: List<GuideTypeInfo>) {
                        // Clearing first means a repeated success replaces the types instead of
                        // duplicating them.
                        guideTypeList.clear()
                        guideTypeList.addAll(o)
                        initPager()
                    }
                }.ui(ReqUi().loadingDialog(this, "正在加载")))
    }

    private fun initPager() {
        val vPager = findViewById<ViewPager>(R.id.vPager)
        vPager.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // A page that destroyItem removed is added back from this map with its data
                // already loaded; the list request runs only when the page is first created.
                val layout = layouts[position] ?: GuideListLayout(container.context).apply {
                    pos = position
                    setGuideTypeInfo(guideTypeList[position])
                    requestQueryGuideListByType()
                    layouts[position] = this
                }
                container.addView(layout)
                return layout
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Only detaches the view; it stays in layouts for reuse.
                container.removeView(obj as View)
            }

            // Each page object is its view itself.
            override fun isViewFromObject(view: View, obj: Any) = view == obj

            override fun getCount() = guideTypeList.size

            // A null comment gives an empty tab title.
            override fun getPageTitle(position: Int): CharSequence = guideTypeList[position].comment ?: ""
        }
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(vPager)

        // Ids are compared as strings because the extra is a String, e.g. "2" matches the type
        // whose id is 2. The result is -1 when nothing matches or the extra is null.
        val initIndex = guideTypeList.indexOfFirst { it.id.toString() == initTypeId }
        // Index 0 is already the default page, and -1 is ignored.
        if (initIndex > 0) vPager.currentItem = initIndex
    }
}
