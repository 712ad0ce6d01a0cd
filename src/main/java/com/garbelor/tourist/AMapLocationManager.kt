/*
 * Wraps one AMap location client per instance and passes each fix it reports to every registered
 * listener, while the companion keeps the last good position and city shared by all instances. The
 * init block installs the one client listener and a one-shot, high-accuracy option with address
 * lookup. resetLocationClientOption swaps in a repeating option. The expected order is
 * registerCallback, an optional resetLocationClientOption, then startLocation.
 * stopLocationAndRelease destroys the client, so it is the last call on an instance.
 */
package com.garbelor.tourist

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.model.LatLng
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Device location through the AMap location client. By default one fix with its address is asked
 * for; every fix reaches the registered callbacks, and successful ones are kept as the last known
 * position and city.
 */
class AMapLocationManager(context: Context) {

    /**
     * The client keeps the application context rather than the one passed in, so an Activity
     * handed to the constructor is not held by it.
     */
    private val client = AMapLocationClient(context.applicationContext)
    /**
     * The client listener walks a snapshot of this set, so a callback may unregister itself while
     * being notified; adding the same listener twice keeps one entry.
     */
    private val callbacks = CopyOnWriteArraySet<AMapLocationListener>()

    init {
        client.setLocationOption(AMapLocationClientOption()
                .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                .setOnceLocation(true)
                .setNeedAddress(true))
        client.setLocationListener { location ->
            if (location != null && location.errorCode == 0) {
                lastLatLng = LatLng(location.latitude, location.longitude)
                // A fix without a city keeps the previous city rather than blanking it.
                if (!location.city.isNullOrEmpty()) lastCity = location.city
            }
            callbacks.forEach { it.onLocationChanged(location) }
        }
    }

    fun registerCallback(callback: AMapLocationListener) {
        callbacks.add(callback)
    }

    fun unregisterCallback(callback: AMapLocationListener) {
        callbacks.remove(callback)
    }

    /** Switches to continuous fixes every [intervalMillis]. */
    fun resetLocationClientOption(needAddress: Boolean, highAccuracy: Boolean, intervalMillis: Int) {
        // A whole new option replaces the one set in init, so settings not given here fall back to
        // the option's defaults.
        client.setLocationOption(AMapLocationClientOption()
                .setLocationMode(if (highAccuracy) AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                else AMapLocationClientOption.AMapLocationMode.Battery_Saving)
                .setOnceLocation(false)
                .setNeedAddress(needAddress)
                .setInterval(intervalMillis.toLong()))
    }

    fun startLocation() {
        client.startLocation()
    }

    fun stopLocationAndRelease() {
        // Callbacks are cleared first, so no fix delivered during shutdown reaches a listener.
        callbacks.clear()
        client.stopLocation()
        client.onDestroy()
    }

    companion object {
        @Volatile
        private var lastLatLng = LatLng(0.0, 0.0)
        @Volatile
        private var lastCity = ""

        fun newInstance() = AMapLocationManager(App.get())

        /** (0, 0) until a fix succeeds; see [isEmpty]. */
        fun lastLatLng(): LatLng = lastLatLng

        /**
         * Empty until a successful fix carries a non-empty city.
         */
        fun lastCity(): String = lastCity
    }
}

/** True for the (0, 0) position, which stands for "no location yet". */
fun LatLng.isEmpty() = latitude == 0.0 && longitude == 0.0
