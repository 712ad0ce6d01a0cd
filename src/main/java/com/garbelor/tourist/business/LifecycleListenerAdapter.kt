/*
 * Implementers receive activity creation with saved state; the default does nothing.
 */
package com.garbelor.tourist.business

import android.os.Bundle

interface LifecycleListenerAdapter {

    fun onActivityCreated(savedInstanceState: Bundle?) {

    }
}
