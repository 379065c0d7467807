/*
 * Three overloads of Toaster.show; only the CharSequence one filters messages through AppUtils
 * first.
 */
package com.cybeto.caihonglvxing.ktx

import com.cybeto.caihonglvxing.other.AppUtils
import com.hjq.toast.Toaster

/**
 * Toast，兼容过滤自定义无用的消息
 */
fun toast(text: CharSequence?) {
    // A null text becomes the string "null" before the ignore check.
    if (!AppUtils.isIgnoredMessage(text.toString())) {
        Toaster.show(text)
    }
}

fun toast(id: Int) {
    Toaster.show(id)
}

fun toast(any: Any?) {
    Toaster.show(any)
}
