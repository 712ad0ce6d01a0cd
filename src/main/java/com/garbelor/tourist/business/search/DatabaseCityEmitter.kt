/*
 * Emits, once per subscription, the cities of the given list whose domestic flag matches china,
 * then completes. A city is domestic when its type equals Candy.CHINA; any other type counts as
 * international.
 */
package com.garbelor.tourist.business.search

import com.garbelor.tourist.Candy
import com.garbelor.tourist.api.resp.CityInfo
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * 本地缓存的城市，按国内（type == Candy.CHINA）或国际筛选
 */
class DatabaseCityEmitter(private val china: Boolean, private val list: List<CityInfo>) : ObservableOnSubscribe<List<CityInfo>> {
    override fun subscribe(e: ObservableEmitter<List<CityInfo>>) {
        e.onNext(list.filter { (it.type == Candy.CHINA) == china })
        e.onComplete()
    }
}
