// Stand-in for the WeChat open SDK (the served classes carry no stack map frames, so the JVM's
// verifier refuses them; they run on a phone only): only the members this app calls.
package com.tencent.mm.opensdk.openapi

import android.content.Context

object WXAPIFactory {

    @JvmStatic
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = WXApiImpl(context)
}
