// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
package com.amap.api.location

class AMapLocationClientOption {

    var locationMode: AMapLocationMode = AMapLocationMode.Hight_Accuracy
    var isNeedAddress: Boolean = true
    var isOnceLocation: Boolean = false
    var interval: Long = 2000
    var httpTimeOut: Long = 30000
    var isWifiScan: Boolean = true
    var isMockEnable: Boolean = false
    var isGpsFirst: Boolean = false

    enum class AMapLocationMode {
        Battery_Saving,
        Hight_Accuracy
    }
}
