// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
// There is no location service behind it: startLocation() never gets a fix and reports a failed
// location with an error code to the listener (once, on the main thread), unless the system
// property "amap.location" holds a fix ("latitude,longitude[,address]", as a test or a device's
// mock location would set it): then that fix is reported.
package com.amap.api.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class AMapLocationClient(context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private var option: AMapLocationClientOption? = null
    private var listener: AMapLocationListener? = null
    private val reportFailure = Runnable {
        val fix = System.getProperty("amap.location")?.split(",")?.map { it.trim() }
        val location = if (fix != null && fix.size >= 2) {
            AMapLocation(0, null, fix[0].toDouble(), fix[1].toDouble(), fix.getOrNull(2))
        } else {
            AMapLocation(ERROR_CODE_NO_SERVICE, "定位服务不可用")
        }
        listener?.onLocationChanged(location)
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun startLocation() {
        handler.removeCallbacks(reportFailure)
        handler.post(reportFailure)
    }

    fun stopLocation() {
        handler.removeCallbacks(reportFailure)
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }

    companion object {
        private const val ERROR_CODE_NO_SERVICE = 1

        @JvmStatic
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}

        @JvmStatic
        fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
    }
}
