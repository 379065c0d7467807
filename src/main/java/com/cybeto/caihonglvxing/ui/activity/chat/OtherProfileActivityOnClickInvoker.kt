/*
 * Implements the AOP library's InvokeMethod so that a click is forwarded to OtherProfileActivity's
 * handler.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.view.View
import com.flyjingfish.android_aop_annotation.utils.InvokeMethod

class `OtherProfileActivity$Invoke0412d00add5279ab978672439a24c0ff` : InvokeMethod {

    /**
     * Expects the activity as thisObj and a View in args[0]; it always returns null.
     */
    override fun invoke(thisObj: Any?, args: Array<Any?>): Any? {
        (thisObj as OtherProfileActivity).`onClick$$e5abac70978027633c5294019a9e2516$$AndroidAOP`(args[0] as View)
        return null
    }
}
