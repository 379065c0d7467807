// Stand-in for the Alipay face verification SDK (not served by any registry): a plain stand-in with no verification service behind it.
package com.alipay.face.api

import android.content.Context

object ZIMFacadeBuilder {
    @JvmStatic
    fun create(context: Context): ZIMFacade = ZIMFacade(context)
}
