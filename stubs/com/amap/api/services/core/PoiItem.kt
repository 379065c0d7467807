// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
package com.amap.api.services.core

class PoiItem(
    val poiId: String,
    val latLonPoint: LatLonPoint,
    val title: String,
    val snippet: String,
    val provinceName: String = "",
    val cityName: String = "",
    val adName: String = ""
)
