// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.ktx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager

fun Context.createIntent(clazz: Class<out Activity>): Intent = createIntent(context = this, clazz = clazz)

/** Intent for [clazz]; a non-activity context adds FLAG_ACTIVITY_NEW_TASK so it can be started. */
@JvmName("createIntentWithContext")
fun createIntent(context: Context, clazz: Class<out Activity>): Intent {
    val intent = Intent(context, clazz)
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return intent
}

fun showKeyboard(view: View?) {
    if (view == null) {
        return
    }
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun hideKeyboard(view: View?) {
    if (view == null) {
        return
    }
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
}
