/*
 * Finished-orders page: the shared list layout with waitPay false, querying getSubscribeList with
 * page size Candy.FETCH_SIZE and status "2".
 */
package com.garbelor.tourist.business.profile

import android.content.Context
import android.util.AttributeSet
import com.garbelor.tourist.Candy
import com.garbelor.tourist.api.requester

/**
 * 已结束 page of MyExplainOrderListActivity. status "2" is taken to select 已结束 (the server codes are
 * not documented in the code).
 */
class ExplainOrderListOverLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ExplainOrderListLayout(context, attrs, false, { requester(context).getSubscribeList(it, Candy.FETCH_SIZE, "2") }) {

    // A named entry point that only forwards to request.
    fun getSubscribeList(reInitial: Boolean) = request(reInitial)
}
