// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
// The map object records markers, camera and settings. No tiles are ever drawn, so the map never
// reports "loaded" and a screenshot always fails.
package com.amap.api.maps

import android.graphics.Bitmap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle

class AMap internal constructor() {

    val uiSettings: UiSettings = UiSettings()
    var cameraPosition: CameraPosition? = null
        private set
    var myLocationStyle: MyLocationStyle? = null
    var isMyLocationEnabled: Boolean = false

    private val markers = mutableListOf<MarkerOptions>()
    private var cameraChangeListener: OnCameraChangeListener? = null

    fun setOnMapLoadedListener(listener: OnMapLoadedListener) {
        // Nothing is rendered, so the map never finishes loading.
    }

    fun setOnCameraChangeListener(listener: OnCameraChangeListener) {
        cameraChangeListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        val position = CameraPosition(update.target, update.zoom)
        cameraPosition = position
        cameraChangeListener?.onCameraChange(position)
        cameraChangeListener?.onCameraChangeFinish(position)
    }

    fun animateCamera(update: CameraUpdate) {
        moveCamera(update)
    }

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
    }

    fun getMapScreenShot(listener: OnMapScreenShotListener) {
        listener.onMapScreenShot(null, SCREENSHOT_FAILED)
    }

    fun interface OnMapLoadedListener {
        fun onMapLoaded()
    }

    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition)
        fun onCameraChangeFinish(position: CameraPosition)
    }

    interface OnMapScreenShotListener {
        fun onMapScreenShot(bitmap: Bitmap?)
        fun onMapScreenShot(bitmap: Bitmap?, status: Int)
    }

    private companion object {
        const val SCREENSHOT_FAILED = 1
    }
}
