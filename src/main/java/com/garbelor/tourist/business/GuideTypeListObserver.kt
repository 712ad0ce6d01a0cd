/*
 * Loads the home page's guide sections by requesting a guide list for every guide type received
 * and storing each reply in that type's tempList. Rendering waits until no type still has a null
 * tempList. It then builds the fragment's recycler view from the whole list and fades it in. A
 * failed request is recorded as an empty list, so one error does not block rendering. An empty
 * type list sends no requests, and nothing is rendered.
 */
package com.garbelor.tourist.business

import android.support.v7.widget.RecyclerView

import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.GuideTypeInfo
import com.garbelor.tourist.db.GuideInfo
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

internal class GuideTypeListObserver(private val fragment: MainHomeFragment): SimpleObserver<List<GuideTypeInfo>, Any?>() {

    override fun onSuccess(o: List<GuideTypeInfo>) {
        val typeList = o
        for (i in typeList.indices) {
            val activity = fragment.activity as RxAppCompatActivity
            ApiServiceImpl.get().queryGuideListByType(activity, 0, 4, typeList[i].id, object: SimpleObserver<GuideInfo.Wrapper, GuideInfo?>() {
                override fun onSuccess(o: GuideInfo.Wrapper) {
                    // Index i is fixed for each loop pass, so each reply fills the type it was
                    // requested for.
                    typeList[i].tempList = o.guideList

                    // 所有逻辑都加载完成才进行渲染
                    if (!typeList.any { it.tempList == null }) {
                        fragment.initRecyclerView(typeList)
                        // 渐显
                        fragment.view.findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
                    }
                }

                override fun onError(err: Throwable) = onSuccess(GuideInfo.Wrapper().apply { guideList = emptyList() })
            })
        }
    }

}
