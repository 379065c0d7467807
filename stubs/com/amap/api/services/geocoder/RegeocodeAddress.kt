// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
package com.amap.api.services.geocoder

import com.amap.api.services.core.PoiItem

class RegeocodeAddress(
    val province: String?,
    val city: String?,
    val district: String?,
    val township: String?,
    val neighborhood: String?,
    val building: String?,
    val streetNumber: StreetNumber?,
    val pois: List<PoiItem>?
)
