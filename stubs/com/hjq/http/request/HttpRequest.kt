// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.request

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.hjq.http.EasyConfig
import okhttp3.Call
import okhttp3.Request

/**
 * Base of the request builders: holds the lifecycle owner the request is bound to. A request whose
 * owner is destroyed is cancelled and its listener is not called any more.
 */
abstract class HttpRequest<T : HttpRequest<T>>(private val lifecycleOwner: LifecycleOwner) {

    protected val config: EasyConfig
        get() = EasyConfig.getInstance()

    protected fun isDestroyed(): Boolean =
        lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED

    /** A request builder carrying the global headers of EasyConfig. */
    protected fun newRequestBuilder(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
        for ((key, value) in config.headers) {
            builder.header(key, value)
        }
        return builder
    }

    /** Cancels [call] when the owner is destroyed; call on the main thread. */
    protected fun bind(call: Call): LifecycleEventObserver {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                call.cancel()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        return observer
    }

    protected fun unbind(observer: LifecycleEventObserver) {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

    protected fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            MAIN_HANDLER.post(block)
        }
    }

    protected fun postToMain(block: () -> Unit) {
        MAIN_HANDLER.post(block)
    }

    private companion object {
        val MAIN_HANDLER by lazy { Handler(Looper.getMainLooper()) }
    }
}
