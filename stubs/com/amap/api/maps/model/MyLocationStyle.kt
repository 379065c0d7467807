// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
package com.amap.api.maps.model

class MyLocationStyle {
    private var type = 0
    private var interval = 1000L
    private var showMyLocation = true

    fun myLocationType(type: Int): MyLocationStyle = apply { this.type = type }

    fun interval(interval: Long): MyLocationStyle = apply { this.interval = interval }

    fun showMyLocation(show: Boolean): MyLocationStyle = apply { showMyLocation = show }
}
