/*
 * Adapts a generic invoke call to PostDetailActivity's click method. The receiver must be the
 * activity and args[0] must be a View; it returns null.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.view.View
import com.flyjingfish.android_aop_annotation.utils.InvokeMethod

public class `PostDetailActivity$Invokec266179b7ad3a82a0e1df17e0ad72712` : InvokeMethod {
  public override fun invoke(activity: Any?, args: Array<Any?>): Any? {
        val `_this` = activity as PostDetailActivity
        val view = args[0] as View

        
    `_this`.`onClick$$d9d116e7bb71f5ed9ceed23831ef8bbe$$AndroidAOP`(view)

    return null
  }
}
