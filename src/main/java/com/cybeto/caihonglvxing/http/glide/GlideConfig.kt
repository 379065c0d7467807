/*
 * Configures Glide for the app: a disk cache in a glide folder under the app cache directory, a
 * memory cache and bitmap pool at 1.2 times Glide's computed defaults, and default placeholder and
 * error images. OkHttp becomes the network stack, using the client that EasyConfig holds.
 */
package com.cybeto.caihonglvxing.http.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.cybeto.caihonglvxing.R
import com.hjq.http.EasyConfig
import okhttp3.OkHttpClient
import java.io.File
import java.io.InputStream

/**
 * desc     : Glide 配置类
 */
@GlideModule
class GlideConfig : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 缓存目录
        val imageDiskCacheDir = File(context.cacheDir, "glide")

        // 如果此路径是一个文件，则删除该文件
        if (imageDiskCacheDir.exists() && imageDiskCacheDir.isFile) {
            // A plain file named glide would block mkdirs below, so it is removed first.
            imageDiskCacheDir.delete()
        }

        // 如果此文件夹不存在，则创建出来
        if (!imageDiskCacheDir.exists() && !imageDiskCacheDir.mkdirs()) {
            // Returning here skips every later step, so when the folder cannot be made, Glide
            // keeps its own default disk cache, memory cache, bitmap pool and request options.
            return
        }

        // 缓存大小
        val imageDiskCacheSize = IMAGE_DISK_CACHE_MAX_SIZE.toLong() // 单位：Byte，这里代表 500MB 磁盘缓存
        // The lambda is the factory Glide calls when it creates the disk cache; the limit is 500 *
        // 1024 * 1024 = 524,288,000 bytes.
        builder.setDiskCache { DiskLruCacheWrapper.create(imageDiskCacheDir, imageDiskCacheSize) }

        // 配置 Glide 内存缓存大小计算规则，扩充 1.2 倍
        val build = MemorySizeCalculator.Builder(context).build()
        // Scaling works on these computed sizes: a default of 10,000,000 bytes becomes 12,000,000,
        // and toLong drops any fraction.
        val defaultMemoryCacheSize = build.memoryCacheSize
        val defaultBitmapPoolSize = build.bitmapPoolSize

        // 设置自定义内存缓存大小
        builder.setMemoryCache(LruResourceCache((defaultMemoryCacheSize * 1.2).toLong()))

        // 设置自定义 Bitmap 对象复用池大小
        builder.setBitmapPool(LruBitmapPool((defaultBitmapPoolSize * 1.2).toLong()))
        val options = RequestOptions()
        // placeholder and error change options in place, so their returned value can be ignored.
        options.placeholder(R.drawable.image_loading_ic)
            .error(R.drawable.image_error_ic)
        builder.setDefaultRequestOptions(options)
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // 用 OkHttp 代替 Glide 默认的 UrlConnection
        val client: OkHttpClient = EasyConfig.getInstance().client
        // Every GlideUrl-to-InputStream load now goes through OkHttpLoader with the same
        // OkHttpClient that EasyConfig holds.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpLoader.Factory(client))
    }

    override fun isManifestParsingEnabled(): Boolean {
        // False tells Glide not to look for modules declared in the manifest.
        return false
    }

    companion object {
        /** 图片磁盘缓存最大值 */
        private const val IMAGE_DISK_CACHE_MAX_SIZE = 500 * 1024 * 1024
    }
}
