// Stand-in for the com.hjq.toast library (not served by any registry): only the members this app calls.
// Shows an android.widget.Toast (on the main thread) with the view made by the style.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import com.hjq.toast.style.BlackToastStyle

object Toaster {

    private val handler = Handler(Looper.getMainLooper())
    private var application: Application? = null
    private var style: BlackToastStyle = BlackToastStyle()
    private var interceptor: ToastLogInterceptor? = null
    private var toast: Toast? = null

    @JvmStatic
    @JvmOverloads
    fun init(application: Application, style: BlackToastStyle? = null) {
        this.application = application
        if (style != null) {
            this.style = style
        }
    }

    @JvmStatic
    fun setInterceptor(interceptor: ToastLogInterceptor?) {
        this.interceptor = interceptor
    }

    @JvmStatic
    fun show(id: Int) {
        val context = checkNotNull(application) { "Toaster.init(application) has not been called" }
        show(context.getText(id))
    }

    @JvmStatic
    fun show(any: Any?) {
        show(any.toString())
    }

    @JvmStatic
    fun show(text: CharSequence?) {
        val context = checkNotNull(application) { "Toaster.init(application) has not been called" }
        if (text.isNullOrEmpty()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { show(text) }
            return
        }
        if (interceptor?.intercept(text) == true) return
        toast?.cancel()
        val view = style.createView(context)
        (view as? TextView)?.text = text
        @Suppress("DEPRECATION")
        toast = Toast(context).apply {
            duration = if (text.length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            this.view = view
            show()
        }
    }
}
