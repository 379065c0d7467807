// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** Owner for requests that belong to the whole application: it is always resumed, never destroyed. */
class ApplicationLifecycle private constructor() : LifecycleOwner {

    // createUnsafe: getInstance() may first be called off the main thread.
    private val registry = LifecycleRegistry.createUnsafe(this).apply {
        currentState = Lifecycle.State.RESUMED
    }

    override fun getLifecycle(): Lifecycle = registry

    companion object {
        private val INSTANCE by lazy { ApplicationLifecycle() }

        @JvmStatic
        fun getInstance(): ApplicationLifecycle = INSTANCE
    }
}
