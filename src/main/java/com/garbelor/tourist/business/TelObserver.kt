/*
 * Takes the first config entry whose type is 1. If its content is non-null, it passes that content
 * as the phone number to TelCallRunnable through asyncTask.
 */
package com.garbelor.tourist.business

import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.ConfigInfo
import com.garbelor.tourist.asyncTask

internal class TelObserver(val fragment: MainHomeFragment): SimpleObserver<List<ConfigInfo>, Any>() {

    override fun onSuccess(o: List<ConfigInfo>) {
        o.firstOrNull { it.type == 1 }?.content?.apply {
            fragment.asyncTask(TelCallRunnable(this@TelObserver, this))
        }
    }

}
