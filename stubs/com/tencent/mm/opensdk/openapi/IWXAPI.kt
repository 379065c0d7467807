// Stand-in for the WeChat open SDK (the served classes carry no stack map frames, so the JVM's
// verifier refuses them; they run on a phone only). WeChat Pay is a billing service: the check for
// the WeChat app is real, and a pay request goes nowhere, so nothing gets paid.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelpay.PayReq

interface IWXAPI {
    fun registerApp(appId: String): Boolean

    val isWXAppInstalled: Boolean

    fun sendReq(req: PayReq): Boolean
}

internal class WXApiImpl(private val context: Context) : IWXAPI {

    override fun registerApp(appId: String): Boolean = isWXAppInstalled

    override val isWXAppInstalled: Boolean
        get() = try {
            context.packageManager.getPackageInfo(WECHAT_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** There is no WeChat app on this host to take the request: nothing is sent, nothing is paid. */
    override fun sendReq(req: PayReq): Boolean = false

    private companion object {
        const val WECHAT_PACKAGE = "com.tencent.mm"
    }
}
