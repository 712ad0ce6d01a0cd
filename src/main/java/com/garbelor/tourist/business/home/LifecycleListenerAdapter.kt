/*
 * Activity-created callback with an empty default body; implementers override it only when needed.
 */
package com.garbelor.tourist.business.home

import android.os.Bundle

interface LifecycleListenerAdapter {

    fun onActivityCreated(savedInstanceState: Bundle?) {}

}
