// Stand-in for the WeChat open SDK (the served classes carry no stack map frames, so the JVM's
// verifier refuses them; they run on a phone only): the pay request the app fills in.
package com.tencent.mm.opensdk.modelpay

class PayReq {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var packageValue: String? = null
    var sign: String? = null
}
