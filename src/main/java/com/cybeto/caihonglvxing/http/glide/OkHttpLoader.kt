/*
 * Glide ModelLoader that turns each GlideUrl into LoadData whose key is the URL and whose fetcher
 * is an OkHttpFetcher built with the shared call factory. Factory is the only way to create it,
 * since the constructor is private.
 */
package com.cybeto.caihonglvxing.http.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import okhttp3.Call
import java.io.InputStream

/**
 * desc     : 使用 OkHttp 请求并加载图片
 */
class OkHttpLoader private constructor(private val factory: Call.Factory) : ModelLoader<GlideUrl, InputStream> {
    override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
        return ModelLoader.LoadData(model, OkHttpFetcher(factory, model))
    }

    override fun handles(url: GlideUrl): Boolean {
        // Accepts any GlideUrl it is given.
        return true
    }

    class Factory(private val factory: Call.Factory) : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            return OkHttpLoader(factory)
        }
        /**
         * Nothing to release; the call factory is not closed here.
         */
        override fun teardown() {}
    }
}
