/*
 * Pending-payment page: the shared list layout with waitPay true, querying getUnPaySubscribeList
 * with page size Candy.FETCH_SIZE and status "0".
 */
package com.garbelor.tourist.business.profile

import android.content.Context
import android.util.AttributeSet
import com.garbelor.tourist.Candy
import com.garbelor.tourist.api.requester

/**
 * 待支付 page of MyExplainOrderListActivity. status "0" is taken to select 待支付 (the server codes are
 * not documented in the code).
 */
class ExplainOrderListWaitPayLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ExplainOrderListLayout(context, attrs, true, { requester(context).getUnPaySubscribeList(it, Candy.FETCH_SIZE, "0") }) {

    // A named entry point that only forwards to request.
    fun requestGetUnPaySubscribeList(reInitial: Boolean) = request(reInitial)
}
