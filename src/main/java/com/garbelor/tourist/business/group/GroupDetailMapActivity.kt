/*
 * Shows a target address on an AMap 2D map, adding the user's own position when one is known.
 * onCreate reads the title and coordinates from intent extras and draws once. It also asks for
 * coarse location, and only if that is granted it starts a location manager with this activity as
 * listener. Every location update calls mapCameraInit again, which clears the map and redraws from
 * scratch: with a known position it fits the camera around both points, otherwise it centres on
 * the target at zoom 12. MapView lifecycle calls are forwarded from the matching activity
 * callbacks.
 */
package com.garbelor.tourist.business.group

import android.Manifest
import android.os.Bundle

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.amap.api.maps2d.model.MarkerOptions
import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.isEmpty
import com.garbelor.tourist.requestPermissions

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.group_detail_map_activity.*

class GroupDetailMapActivity : BaseActivity(), AMapLocationListener {
  
  // Stays null when permission is denied, so onDestroy only releases it if it was created.
  private var aMapLocationManager: AMapLocationManager? = null
  
  private lateinit var targetPoint: LatLng
  
  private lateinit var targetTitle: String
  
  // Refreshed from AMapLocationManager.lastLatLng() on every redraw, not from the AMapLocation
  // passed to the callback.
  private lateinit var last: LatLng
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.group_detail_map_activity)
  
    MapsInitializer.loadWorldGridMap(true)
  
    // The MapView must get onCreate with the saved state before its map is configured below.
    vMapView.onCreate(savedInstanceState)
  
    vMapView.map.mapType = AMap.MAP_TYPE_NORMAL
    vMapView.map.isTrafficEnabled = false
  
    // 启动定位
    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), Consumer<Boolean> {
      // When permission is denied nothing listens for updates, so the map keeps showing the target
      // alone.
      if (it) {
        aMapLocationManager = AMapLocationManager.newInstance().apply {
          registerCallback(this@GroupDetailMapActivity)
          resetLocationClientOption(true, true, 2000)
          startLocation()
        }
      }
    })
    
    targetTitle = intent.getStringExtra("addressTitle")
    targetPoint = LatLng(intent.getStringExtra("lat").toDouble(), intent.getStringExtra("lng").toDouble())
    // Draws once at start-up, before any new fix arrives, using whatever position was stored
    // earlier.
    mapCameraInit()
  }
  
  override fun onLocationChanged(aMapLocation: AMapLocation) {
    // Each fix redraws the whole map rather than moving existing markers.
    mapCameraInit()
  }
  
  override fun onResume() {
    super.onResume()
    vMapView.onResume()
  }
  
  override fun onPause() {
    super.onPause()
    vMapView.onPause()
  }
  
  override fun onDestroy() {
    super.onDestroy()
    vMapView.onDestroy()
    // The callback is unregistered before the client is stopped and released.
    aMapLocationManager?.also {
      it.unregisterCallback(this)
      it.stopLocationAndRelease()
    }
  }
  
  /**
   * 地图镜头初始化
   */
  private fun mapCameraInit() {
    // Clearing first keeps repeated redraws from stacking duplicate markers.
    vMapView.map.clear()
    last = AMapLocationManager.lastLatLng()
    // Two branches: with a stored position, both points are framed; without one, only the target
    // is shown.
    if (!last.isEmpty()) {
      val boundsBuilder = LatLngBounds.Builder().include(targetPoint).include(last)
      val bounds = boundsBuilder.build()
      // The bounds cover both points, with 12 pixels of padding around them.
      vMapView.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 12))
      vMapView.map.addMarker(MarkerOptions().anchor(0.5F, 0.5F)
          .position(last).title("我的位置").icon(BitmapDescriptorFactory.defaultMarker(0F)).draggable(false)).setRotateAngle(0.5F)
      // The two markers use different hues (0 and 210), and only the target's info window is
      // opened.
      vMapView.map.addMarker(MarkerOptions().position(targetPoint).title(targetTitle).icon(BitmapDescriptorFactory.defaultMarker(210F)).draggable(false)).showInfoWindow()
    } else {
      vMapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetPoint, 12F))
      vMapView.map.addMarker(MarkerOptions().position(targetPoint).title(targetTitle).icon(BitmapDescriptorFactory.defaultMarker(210F)).draggable(false)).showInfoWindow()
    }
  }
  
  // Saved state is forwarded so the MapView can restore itself.
  override fun onSaveInstanceState(outState: Bundle?) {
    super.onSaveInstanceState(outState)
    vMapView.onSaveInstanceState(outState)
  }
}
