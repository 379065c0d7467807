/*
 * Starts payment for a mall order. It first asks the server for pay parameters for the chosen
 * channel, then hands them to the Alipay or WeChat SDK. The Alipay path runs the blocking PayTask
 * on a new thread and posts its status back to the UI thread as a toast. On success it also sends
 * an order-list broadcast. The WeChat path checks the parameters and the installed app, then sends
 * a PayReq; only whether the launch succeeded is checked here.
 */
package com.cybeto.caihonglvxing.payment

import android.content.Intent
import com.alipay.sdk.app.PayTask
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.order.OrderAlipayAppPayApi
import com.cybeto.caihonglvxing.http.api.order.OrderAlipayPayResult
import com.cybeto.caihonglvxing.http.api.order.OrderWechatAppPayApi
import com.cybeto.caihonglvxing.http.api.order.OrderWechatPayResult
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import timber.log.Timber

object MallPaymentHelper {

    /**
     * Used only as the Timber tag when the Alipay call throws.
     */
    private const val TAG = "MallPayment"

    /**
     * Used to create and register the WeChat API, and used as the appId when the server returns a
     * null or blank one.
     */
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Returns at once; every outcome is reported later through toasts from the HTTP callback or
     * the SDK thread.
     */
    fun startPay(activity: AppActivity, orderId: String, channel: MallPayChannel) {
        when (channel) {
            MallPayChannel.WECHAT -> fetchWeChatAndPay(activity, orderId)
            MallPayChannel.ALIPAY -> fetchAlipayAndPay(activity, orderId)
        }
    }

    private fun fetchAlipayAndPay(activity: AppActivity, orderId: String) {
        EasyHttp.post(activity)
            .api(OrderAlipayAppPayApi().setOrderId(orderId).build())
            .request(object : HttpCallbackProxy<HttpData<OrderAlipayPayResult>>(activity) {
                override fun onHttpSuccess(result: HttpData<OrderAlipayPayResult>) {
                    // A server-level failure shows the server's message, or the generic error text
                    // when that message is empty.
                    if (!result.isRequestSuccess()) {
                        toast(result.message.ifEmpty { activity.getString(R.string.common_unknown_error) })
                        return
                    }
                    // A null data object and a null pay string both become "", so the blank check
                    // below handles both cases.
                    val orderString = result.data?.pay_order_string.orEmpty()
                    if (orderString.isBlank()) {
                        toast(R.string.mall_pay_alipay_param_error)
                        return
                    }
                    // payV2 blocks until the user finishes in the Alipay flow, so it runs on a
                    // separate thread. Its result is posted back with runOnUiThread because toasts
                    // and broadcasts follow.
                    val pay = Runnable {
                        // An exception here is only logged; the user gets no toast.
                        runCatching {
                            val alipay = PayTask(activity)
                            alipay.payV2(orderString, true)
                        }.onSuccess { resultMap ->
                            val resultStatus = resultMap["resultStatus"].orEmpty()
                            activity.runOnUiThread {
                                // 9000 表示支付成功，6001 表示用户取消
                                when (resultStatus) {
                                    "9000" -> {
                                        toast(R.string.mall_pay_success)
                                        // Any receiver registered for this action string is told
                                        // that the order list changed.
                                        activity.sendBroadcast(Intent("MallOrderListChangedNotification"))
                                    }

                                    "6001" -> toast(R.string.mall_pay_cancelled)
                                    else -> toast(R.string.mall_pay_failed)
                                }
                            }
                        }.onFailure { Timber.tag(TAG).e(it, "alipay payV2") }
                    }
                    // This is a plain thread that is not tied to the activity's lifecycle.
                    Thread(pay).start()
                }
            })
    }

    private fun fetchWeChatAndPay(activity: AppActivity, orderId: String) {
        EasyHttp.post(activity)
            .api(OrderWechatAppPayApi().setOrderId(orderId).build())
            .request(object : HttpCallbackProxy<HttpData<OrderWechatPayResult>>(activity) {
                override fun onHttpSuccess(result: HttpData<OrderWechatPayResult>) {
                    if (!result.isRequestSuccess()) {
                        toast(result.message.ifEmpty { activity.getString(R.string.common_unknown_error) })
                        return
                    }
                    // A success response without data is treated as a parameter error rather than
                    // a server error.
                    val data = result.data ?: run {
                        toast(R.string.mall_pay_wechat_param_error)
                        return
                    }
                    // The app is registered before the install check, so the check runs on a
                    // registered API.
                    val wxApi = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, false)
                    wxApi.registerApp(WECHAT_APP_ID)
                    if (!wxApi.isWXAppInstalled) {
                        toast(R.string.mall_pay_wechat_not_installed)
                        return
                    }
                    val appId = data.appid?.takeIf { it.isNotBlank() } ?: WECHAT_APP_ID
                    val nonceStr = data.noncestr.orEmpty()
                    val partnerId = data.partnerid.orEmpty()
                    val prepayId = data.prepayid.orEmpty()
                    val packageValue = data.packageValue.orEmpty()
                    val sign = data.sign.orEmpty()
                    // The timestamp may arrive as a JSON number or as a string. For example, the
                    // number 123.0 becomes "123", because toLong drops the fraction.
                    val timestamp = when (val t = data.timestamp) {
                        is Number -> t.toLong().toString()
                        is String -> t
                        else -> t?.toString().orEmpty()
                    }
                    // appId and packageValue are not checked here, because both have fallbacks.
                    if (nonceStr.isBlank() || partnerId.isBlank() || prepayId.isBlank() || sign.isBlank() || timestamp.isBlank()) {
                        toast(R.string.mall_pay_wechat_param_error)
                        return
                    }
                    val req = PayReq().apply {
                        this.appId = appId
                        this.partnerId = partnerId
                        this.prepayId = prepayId
                        this.nonceStr = nonceStr
                        this.timeStamp = timestamp
                        // A blank package falls back to "Sign=WXPay".
                        this.packageValue = packageValue.ifBlank { "Sign=WXPay" }
                        this.sign = sign
                    }
                    // A false return means the request could not be handed to WeChat; the payment
                    // result itself is not read here.
                    if (!wxApi.sendReq(req)) {
                        toast(R.string.mall_pay_wechat_launch_fail)
                    }
                }
            })
    }
}
