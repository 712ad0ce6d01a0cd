/*
 * Registers each fragment with the default EventBus in onCreate and unregisters it in onDestroy.
 * In that span, BusEvents reach the main-thread subscriber handleBusEvent. handleBusEvent is
 * final, so subclasses react by overriding handleBusEventImpl.
 */
package com.garbelor.tourist

import android.os.Bundle
import com.trello.rxlifecycle2.components.support.RxFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base for app fragments: takes Bus events from onCreate to onDestroy, as BaseActivity does, and
 * hands each to handleBusEventImpl.
 */
open class BaseFragment : RxFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unregisters before the superclass teardown, so no event is delivered while the fragment
        // is being destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        handleBusEventImpl(event)
    }

    /**
     * 处理总线事件
     */
    protected open fun handleBusEventImpl(event: BusEvent) {}
}
