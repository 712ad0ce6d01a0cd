/*
 * Emits, once per subscription, the cities marked isHot == 1 whose domestic flag (type equals
 * Candy.CHINA) matches china, then completes.
 */
package com.garbelor.tourist.business.search

import com.garbelor.tourist.Candy
import com.garbelor.tourist.api.resp.CityInfo
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * 热门城市（isHot == 1），按国内或国际筛选
 */
class HotCityEmitter(private val china: Boolean, private val list: List<CityInfo>) : ObservableOnSubscribe<List<CityInfo>> {
    override fun subscribe(e: ObservableEmitter<List<CityInfo>>) {
        e.onNext(list.filter { it.isHot == 1 && (it.type == Candy.CHINA) == china })
        e.onComplete()
    }
}
