// Stand-in for the Alipay face verification SDK (not served by any registry): a plain stand-in with no verification service behind it.
package com.alipay.face.api

fun interface ZIMCallback {
    fun response(response: ZIMResponse?): Boolean
}
