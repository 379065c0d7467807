// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
package com.amap.api.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled: Boolean = true
    var isScaleControlsEnabled: Boolean = false
    var isMyLocationButtonEnabled: Boolean = false
    var isRotateGesturesEnabled: Boolean = true
    var isTiltGesturesEnabled: Boolean = true
    var isCompassEnabled: Boolean = false
}
