// Stand-in for the WeChat open SDK (the served classes carry no stack map frames, so the JVM's
// verifier refuses them; they run on a phone only). WeChat Pay is a billing service: a request is
// handed to the WeChat app only when it is installed, which it is not here, so nothing gets paid.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelpay.PayReq

interface IWXAPI {
    fun registerApp(appId: String): Boolean

    val isWXAppInstalled: Boolean

    fun sendReq(req: PayReq): Boolean
}

internal class WXApiImpl(private val context: Context, private var appId: String?) : IWXAPI {

    override fun registerApp(appId: String): Boolean {
        this.appId = appId
        return isWXAppInstalled
    }

    override val isWXAppInstalled: Boolean
        get() = try {
            context.packageManager.getPackageInfo(WECHAT_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** Hands the pay request to the WeChat app; false when it is not installed. */
    override fun sendReq(req: PayReq): Boolean {
        if (!isWXAppInstalled) return false
        val intent = Intent().setClassName(WECHAT_PACKAGE, "$WECHAT_PACKAGE.plugin.base.stub.WXEntryActivity")
            .putExtra("_wxapi_command_type", 5)
            .putExtra("_mmessage_appPackage", context.packageName)
            .putExtra("_wxapi_payreq_appid", req.appId ?: appId)
            .putExtra("_wxapi_payreq_partnerid", req.partnerId)
            .putExtra("_wxapi_payreq_prepayid", req.prepayId)
            .putExtra("_wxapi_payreq_noncestr", req.nonceStr)
            .putExtra("_wxapi_payreq_timestamp", req.timeStamp)
            .putExtra("_wxapi_payreq_packagevalue", req.packageValue)
            .putExtra("_wxapi_payreq_sign", req.sign)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    private companion object {
        const val WECHAT_PACKAGE = "com.tencent.mm"
    }
}
