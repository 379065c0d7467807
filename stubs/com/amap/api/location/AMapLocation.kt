// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
// A location as the listener receives it: a failed one (no fix), or the fix that the property
// "amap.location" sets (see AMapLocationClient).
package com.amap.api.location

class AMapLocation(
    val errorCode: Int,
    val errorInfo: String?,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val address: String? = null,
    val street: String? = null
)
