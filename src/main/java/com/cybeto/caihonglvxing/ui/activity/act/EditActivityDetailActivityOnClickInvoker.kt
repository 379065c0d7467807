package com.cybeto.caihonglvxing.ui.activity.act

import android.view.View
import com.flyjingfish.android_aop_annotation.utils.InvokeMethod

// Forwards the intercepted click to the original handler woven in by AndroidAOP.
class `EditActivityDetailActivity$Invoke6d94a9db19afcb0475afefe2118d2e9d` : InvokeMethod {
    /**
     * args[0] must be the clicked View; the cast throws otherwise. Returns null because the
     * handler returns nothing.
     */
    override fun invoke(target: Any, args: Array<Any>): Any? {
        (target as EditActivityDetailActivity).`onClick$$6bf386c07f99623e83fdf1cc3d3cd289$$AndroidAOP`(args[0] as View)
        return null
    }
}
