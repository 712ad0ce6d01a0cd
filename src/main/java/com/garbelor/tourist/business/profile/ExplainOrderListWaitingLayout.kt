/*
 * In-progress group page: the shared list layout with waitPay false, querying getSubscribeList
 * with page size Candy.FETCH_SIZE and status "1".
 */
package com.garbelor.tourist.business.profile

import android.content.Context
import android.util.AttributeSet
import com.garbelor.tourist.Candy
import com.garbelor.tourist.api.requester

/**
 * 拼单中 page of MyExplainOrderListActivity. status "1" is taken to select 拼单中 (the server codes are
 * not documented in the code).
 */
class ExplainOrderListWaitingLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ExplainOrderListLayout(context, attrs, false, { requester(context).getSubscribeList(it, Candy.FETCH_SIZE, "1") }) {

    // A named entry point that only forwards to request.
    fun getSubsribeList(reInitial: Boolean) = request(reInitial)
}
