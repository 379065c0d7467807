// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
// The map object records markers, camera and settings. No tiles are ever drawn: the blank map
// counts as loaded once it is set up, and a screenshot is a picture of the blank view.
package com.amap.api.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle

class AMap internal constructor(private val view: View) {

    val uiSettings: UiSettings = UiSettings()
    var cameraPosition: CameraPosition? = null
        private set
    var myLocationStyle: MyLocationStyle? = null
    var isMyLocationEnabled: Boolean = false

    private val markers = mutableListOf<MarkerOptions>()
    private var cameraChangeListener: OnCameraChangeListener? = null

    private var loadedListener: OnMapLoadedListener? = null

    fun setOnMapLoadedListener(listener: OnMapLoadedListener) {
        // The latest listener is told, once, after the current main-thread work.
        if (loadedListener == null) Handler(Looper.getMainLooper()).post { loadedListener?.onMapLoaded() }
        loadedListener = listener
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
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        listener.onMapScreenShot(bitmap, SCREENSHOT_RENDERED)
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
        const val SCREENSHOT_RENDERED = 1
    }
}
