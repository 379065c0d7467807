// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
@file:Suppress("UNCHECKED_CAST")

package com.hjq.base.ktx

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.annotation.IdRes
import com.hjq.base.BaseActivity
import com.hjq.base.BaseAdapter
import com.hjq.base.BaseDialog
import com.hjq.base.BaseFragment
import com.hjq.base.BasePopupWindow

/** Finds the view on first access (after setContentView / onCreateView / inflation). */
fun <V : View?> Activity.lazyFindViewById(@IdRes id: Int): Lazy<V> =
    lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(id) as V }

fun <V : View?> BaseFragment<*>.lazyFindViewById(@IdRes id: Int): Lazy<V> =
    lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(id) as V }

fun <V : View?> BaseAdapter<*>.BaseViewHolder.lazyFindViewById(@IdRes id: Int): Lazy<V> =
    lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(id) as V }

fun <V : View?> Dialog.lazyFindViewById(@IdRes id: Int): Lazy<V> =
    lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(id) as V }

fun <V : View?> BaseDialog.Builder<*>.lazyFindViewById(@IdRes id: Int): Lazy<V> =
    lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(id) as V }

fun <V : View?> lazyFindViewById(builder: BasePopupWindow.Builder<*>, @IdRes id: Int): Lazy<V> =
    lazy(LazyThreadSafetyMode.NONE) { builder.findViewById<View>(id) as V }

fun Context.startActivity(clazz: Class<out Activity>) {
    startActivity(context = this, clazz = clazz)
}

@JvmName("startActivityWithContext")
fun startActivity(context: Context, clazz: Class<out Activity>) {
    val intent = Intent(context, clazz)
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/** Starts [clazz] with an intent set up by [block]; the result goes to [callback]. */
fun BaseActivity.startActivityForResult(
    clazz: Class<out Activity>,
    block: Intent.() -> Unit,
    callback: BaseActivity.OnActivityCallback
) {
    startActivityForResult(Intent(this, clazz).apply(block), callback)
}
