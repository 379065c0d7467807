// Stand-in for the Alipay face verification SDK (not served by any registry): a plain stand-in with no verification service behind it.
// install() does nothing; verify() answers failure (never the success code 1000) to the callback,
// later on the main thread; getMetaInfos() describes this device.
package com.alipay.face.api

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class ZIMFacade internal constructor(private val context: Context) {

    fun verify(certifyId: String, useMsgBox: Boolean, callback: ZIMCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.response(ZIMResponse(CODE_UNAVAILABLE, "人脸验证服务不可用"))
        }
    }

    companion object {
        private const val CODE_UNAVAILABLE = 1001

        @JvmStatic
        fun install(context: Context) {}

        @JvmStatic
        fun getMetaInfos(context: Context): String = JSONObject()
            .put("deviceType", "android")
            .put("deviceModel", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .toString()
    }
}
