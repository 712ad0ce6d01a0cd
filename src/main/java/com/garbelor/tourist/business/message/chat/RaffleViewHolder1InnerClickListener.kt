/*
 * Click listener whose handler does nothing; one shared object instance serves wherever it is set.
 */
package com.garbelor.tourist.business.message.chat

import android.view.View

object RaffleViewHolder1InnerClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
