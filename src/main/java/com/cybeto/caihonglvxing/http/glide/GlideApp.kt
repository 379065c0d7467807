/*
 * Sets up Glide once, with GlideConfig's builder options and components, behind a volatile flag
 * and a lock, then hands every call to Glide. Each with overload calls get first, so setup has run
 * before a RequestManager is returned.
 */
package com.cybeto.caihonglvxing.http.glide

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.RequestManager

/**
 *    desc   : Glide 入口（Gradle 构建里由 Glide 注解处理器根据 [GlideConfig] 生成）
 *
 * This build runs no annotation processor: the first call sets Glide up with [GlideConfig]'s
 * options and components, then hands on to Glide.
 */
object GlideApp {

    @Volatile
    private var initialized = false

    fun get(context: Context): Glide {
        // The volatile read skips the lock once setup is done. The second check inside the lock
        // stops two threads that both saw false from setting Glide up twice.
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    val application = context.applicationContext
                    val config = GlideConfig()
                    val builder = GlideBuilder()
                    config.applyOptions(application, builder)
                    // Options go into the builder before Glide.init, and components are registered
                    // on the instance that Glide.get returns afterwards.
                    Glide.init(application, builder)
                    val glide = Glide.get(application)
                    config.registerComponents(application, glide, glide.registry)
                    initialized = true
                }
            }
        }
        return Glide.get(context)
    }

    fun with(context: Context): RequestManager {
        get(context)
        return Glide.with(context)
    }

    fun with(activity: FragmentActivity): RequestManager {
        get(activity)
        return Glide.with(activity)
    }

    fun with(fragment: Fragment): RequestManager {
        get(fragment.requireContext())
        return Glide.with(fragment)
    }

    fun with(view: View): RequestManager {
        get(view.context)
        return Glide.with(view)
    }
}
