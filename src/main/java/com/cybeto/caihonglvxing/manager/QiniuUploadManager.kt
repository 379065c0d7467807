package com.cybeto.caihonglvxing.manager

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner
import com.cybeto.caihonglvxing.http.api.common.GetQiniuTokenApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.util.compressor.AudioCompressor
import com.cybeto.caihonglvxing.util.compressor.VideoCompressor
import com.hjq.http.EasyHttp
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.listener.OnHttpListener
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.Compression
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution
import id.zelory.compressor.constraint.size
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 七牛云文件上传管理器
 *
 * 支持功能：
 * - 🎯 智能压缩：图片、视频、音频分级压缩
 * - 📦 灵活配置：4种图片压缩策略
 * - 🚫 零配置：一行代码快速上传
 * - 📁 目录管理：每个方法自动管理目录，业务层无需拼接
 *
 * 工作原理：
 * 1. init() - 初始化上传管理器，配置上传参数
 * 2. uploadImage/uploadVideo/... - 各种类型文件的上传方法
 * 3. generateFileNameWithExtension() - 生成带扩展名的唯一文件名
 * 4. 文件上传流程：获取七牛云Token → 上传文件 → 返回访问URL
 *
 * 文件存储组织结构：
 * - common/      → 通用文件
 * - chat/        → 聊天文件（默认目录）
 * - post/        → 动态相关文件
 * - activity/    → 活动相关文件
 * - album/       → 相册相关文件
 *
 * 时序说明：
 * 1. 文件选择后调用对应的上传方法
 * 2. 上传过程中通过回调函数返回进度和结果
 * 3. 上传成功后获取文件的访问URL
 *
 * 使用示例：
 * ```kotlin
 * // 图片上传
 * QiniuUploadManager.uploadImage(context, file) {
 *     folder = "chat"
 *     onProgress = { progress -> updateUI(progress) }
 *     onSuccess = { url -> saveToDatabase(url) }
 * }
 *
 * // 视频上传
 * QiniuUploadManager.uploadVideo(context, file) {
 *     folder = "post"
 *     onSuccess = { url -> saveToDatabase(url) }
 * }
 *
 * // 音频上传
 * QiniuUploadManager.uploadAudio(context, file) {
 *     folder = "chat"
 *     onSuccess = { url -> sendAudioMessage(url) }
 * }
 *
 * // 文件上传（APK、PDF等）
 * QiniuUploadManager.uploadFile(context, file, "common", {
 *     // 进度回调
 * }, { url ->
 *     // 成功回调，文件扩展名会自动识别
 * }, { error ->
 *     // 失败回调
 * })
 * ```
 *
 * 开发注意：
 * - 图片、视频、音频的上传在 Dispatchers.Main 的协程中启动
 * - 图片、视频、音频默认启用压缩，可通过 config { enableCompress = false } 关闭
 * - 文件名自动生成（时间戳+随机串+扩展名），扩展名自动识别
 * - 上传前若 uploadManager 尚未创建，会自动调用 init()
 *
 * 警告：⚠️
 * - 上传大文件时可能导致内存占用过高，建议使用压缩功能
 * - 便捷方法传入的是**目录名**（如 "chat"），实际文件路径是 "chat/文件名.jpeg"
 */
object QiniuUploadManager {

    private const val TAG = "QiniuUploadManager"

    // 七牛云域名配置
    internal val QINIU_DOMAIN: String get() = System.getProperty("qiniu.domain") ?: "https://cdn.example/"

    private var uploadManager: UploadManager? = null

    // ==================== 文件目录常量 ====================

    /** 通用文件目录 */
    const val FOLDER_COMMON = "common"

    /** 聊天文件目录 */
    const val FOLDER_CHAT = "chat"

    /** 动态文件目录 */
    const val FOLDER_POST = "post"

    /** 活动文件目录 */
    const val FOLDER_ACTIVITY = "activity"

    /** 相册文件目录 */
    const val FOLDER_ALBUM = "album"

    // ==================== 初始化 ====================

    /**
     * 初始化七牛云上传管理器
     *
     * 配置项：
     * - useConcurrentResumeUpload: 启用并发分片上传
     * - threshold: 4MB以上文件自动分片上传
     * - resumeUploadVersion: 使用v2版本断点续传
     *
     * 使用示例：
     * ```kotlin
     * QiniuUploadManager.init()  // 在 Application 或主 Activity 中调用
     * ```
     */
    fun init() {
        // 4 * 1024 * 1024 = 4,194,304 bytes is the threshold for chunked resumable upload, using
        // concurrent v2 resume upload. Smaller files go in a single request.
        val config = Configuration.Builder()
            .putThreshold(4 * 1024 * 1024)
            .useConcurrentResumeUpload(true)
            .resumeUploadVersion(Configuration.RESUME_UPLOAD_VERSION_V2)
            .build()

        uploadManager = UploadManager(config)
        Timber.d("七牛云上传管理器初始化完成")
    }

    /**
     * 生成带扩展名的唯一文件名
     *
     * 格式：yyyyMMdd_HHmmss_6位随机串.扩展名
     *
     * @param extension 文件扩展名（不含点）
     */
    fun generateFileNameWithExtension(extension: String): String {
        // The timestamp has one-second resolution in the device locale. Six characters from 62
        // symbols give 62^6 = 56,800,235,584 suffixes per second. A full name with "jpeg" is 15 +
        // 1 + 6 + 1 + 4 = 27 characters.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val randomSuffix = (1..6)
            .map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random(Random.Default) }
            .joinToString("")
        return "${timestamp}_$randomSuffix.$extension"
    }

    // ==================== 图片上传 ====================

    /**
     * 上传压缩图片文件（便捷方法）
     *
     * 处理流程：
     * 1. 使用指定的压缩策略压缩图片
     *    - 根据原图大小自适应调整参数
     *    - 超大图使用更激进的压缩（缩放到80%）
     * 2. 生成唯一的文件名（时间戳_随机串.jpeg）
     * 3. 获取七牛云上传Token
     * 4. 上传文件到七牛云
     * 5. 自动删除压缩产生的临时文件
     * 6. 返回文件访问URL
     *
     * 注意：使用DSL风格配置，所有选项可选，可逐项修改
     *
     * @param context 上下文，用于读取和压缩图片
     * @param file 要上传的图片文件
     * @param config 上传配置DSL块
     *
     * 使用示例：
     * ```kotlin
     * // 完整配置
     * QiniuUploadManager.uploadImage(this, file) {
     *     folder = "chat"  // 业务名
     *     enableCompress = true   // 启用压缩功能
     *     strategy = CompressStrategy.ULTRA_FAST
     *     onProgress = { progress -> updateUI(progress) }
     *     onSuccess = { url -> sendToDatabase(url) }
     *     onFailure = { error -> showError(error) }
     *     onCompressComplete = { result -> logCompression(result) }
     * }
     *
     * // 最小化配置（只需要回调）
     * QiniuUploadManager.uploadImage(this, file) {
     *     onSuccess = { url -> sendToDatabase(url) }
     * }
     *
     * // 禁用压缩直接上传
     * QiniuUploadManager.uploadImage(this, file) {
     *     enableCompress = false // 关闭压缩功能
     *     onSuccess = { url -> sendToDatabase(url) }
     * }
     * ```
     *
     * 注意：
     * - 图片默认启用压缩，可通过 enableCompress = false 关闭
     * - 压缩在 IO 线程执行，不阻塞主线程
     * - 上传结束后自动删除压缩产生的临时文件
     * - 压缩耗时取决于图片大小和压缩策略
     */
    fun uploadImage(
        context: Context,
        file: File,
        config: UploadConfig.() -> Unit
    ) {
        // Starts from a fresh config each call, so unset options keep the class defaults: folder
        // "chat", compression on, AGGRESSIVE.
        val cfg = UploadConfig().apply(config)
        // enableCompress = false is passed as a null strategy. The chosen strategy is then
        // ignored.
        uploadImage(
            context = context,
            file = file,
            folderName = cfg.folder,
            progressListener = cfg.onProgress,
            successListener = { url -> cfg.onSuccess?.invoke(url) },
            failureListener = { error -> cfg.onFailure?.invoke(error) },
            compressStrategy = if (cfg.enableCompress) cfg.strategy else null,
            onCompressComplete = cfg.onCompressComplete
        )
    }

    /**
     * 上传压缩图片文件
     *
     * @param context 上下文，用于读取和压缩图片
     * @param file 要上传的图片文件
     * @param folderName 文件目录名（如 "chat", "post", "activity"），实际路径为 "目录名/文件名"
     * @param progressListener 上传进度回调（0.0-1.0）
     * @param successListener 上传成功回调，返回文件访问URL
     * @param failureListener 上传失败回调，返回异常信息
     * @param compressStrategy 压缩策略，默认激进压缩，传入 null 不进行压缩
     * @param onCompressComplete 压缩完成回调，返回压缩结果
     *
     * 使用示例：
     * ```kotlin
     * QiniuUploadManager.uploadImage(this, rawImage, "post", null, { url ->
     *     // 使用返回的完整URL
     * }, { error ->
     *     // 错误处理
     * }, CompressStrategy.AGGRESSIVE, { compressResult ->
     *     Log.d(TAG, "压缩结果: ${compressResult.savedPercent}%")
     * })
     * ```
     */
    fun uploadImage(
        context: Context,
        file: File,
        folderName: String = "chat",
        progressListener: ((Double) -> Unit)? = null,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit,
        compressStrategy: CompressStrategy? = CompressStrategy.AGGRESSIVE,
        onCompressComplete: ((CompressionResult) -> Unit)? = null
    ) {
        // 1️⃣ 生成文件路径：目录名/文件名
        val fileName = "$folderName/${generateFileNameWithExtension("jpeg")}"

        // A null strategy means compression is off; the log shows "不压缩".
        Timber.d("📤 准备上传图片: $fileName, 压缩策略: ${compressStrategy?.description ?: "不压缩"}")

        // 2️⃣ 启动上传流程
        CoroutineScope(Dispatchers.Main).launch {
            // This try only covers work done before uploadFile returns: compression,
            // onCompressComplete and the missing-file check. Token and upload results arrive later
            // through the callbacks, not through this catch.
            try {
                // 3️⃣ 压缩阶段（可选，IO 线程执行）
                val fileToUpload = compressStrategy?.let { strategy ->
                    val result = smartCompress(context, file, strategy)
                    // Runs on Main before the upload starts. An exception thrown here is caught
                    // below and reported through failureListener.
                    onCompressComplete?.invoke(result)
                    // When smartCompress hands back the original (under 100 KB, or compression
                    // threw), the `!=` checks in the callbacks below are false. Only a separate
                    // compressed file is deleted; the caller's file is always kept. File equality
                    // compares paths.
                    result.compressedFile
                } ?: file

                // 4️⃣ 上传阶段
                uploadFile(
                    context as? LifecycleOwner ?: ApplicationLifecycle.getInstance(),
                    fileToUpload,
                    fileName,
                    progressListener,
                    { url ->
                        // 5️⃣ 资源清理（仅删除压缩产生的临时文件）
                        if (fileToUpload != file) fileToUpload.deleteIfExists()
                        // The temp file is removed before the caller's success callback runs.
                        successListener.invoke(url)
                    },
                    { error ->
                        if (fileToUpload != file) fileToUpload.deleteIfExists()
                        failureListener.invoke(error)
                    }
                )
            } catch (e: Exception) {
                // 6️⃣ 错误处理
                Timber.e(e, "❌ 压缩或上传失败")
                // Exceptions thrown before the upload is handed off arrive here, including the
                // require() in smartCompress for a missing image.
                failureListener.invoke(e)
            }
        }
    }

    /**
     * 上传ByteArray图片数据（DSL便捷方法）
     *
     * 适用场景：
     * - 使用 Glide/Coil 加载的 Bitmap 转 ByteArray
     * - 从网络下载的图片数据
     * - 内存中的图片数据直接上传
     *
     * 注意：使用DSL风格配置，所有选项可选，可逐项修改
     *
     * @param context 上下文
     * @param data 图片的 ByteArray 数据
     * @param config 上传配置DSL块
     *
     * 使用示例：
     * ```kotlin
     * // 完整配置
     * QiniuUploadManager.uploadImageData(this, imageBytes) {
     *     fileName = "custom_name.jpeg" // 自定义文件名
     *     folder = "chat"                // 业务名
     *     onProgress = { progress -> updateUI(progress) }
     *     onSuccess = { url -> saveToDatabase(url) }
     *     onFailure = { error -> showError(error) }
     * }
     *
     * // 最小化配置
     * QiniuUploadManager.uploadImageData(this, imageBytes) {
     *     onSuccess = { url -> sendToDatabase(url) }
     * }
     * ```
     */
    fun uploadImageData(
        context: Context,
        data: ByteArray,
        config: ImageDataUploadConfig.() -> Unit
    ) {
        // Each config instance generates its default fileName when created, so every call gets a
        // new name unless the block overrides it.
        val cfg = ImageDataUploadConfig().apply(config)
        uploadImageData(
            context = context,
            data = data,
            fileName = cfg.fileName,
            folderName = cfg.folder,
            progressListener = cfg.onProgress,
            successListener = { url -> cfg.onSuccess?.invoke(url) },
            failureListener = { error -> cfg.onFailure?.invoke(error) }
        )
    }

    /**
     * 图片数据 (DSL配置类)
     *
     * 使用示例：
     * ```kotlin
     * uploadImageData(context, data) {
     *     fileName = "image.jpeg"
     *     folder = "post"
     *     onSuccess = { url -> saveToDatabase(url) }
     * }
     * ```
     */
    class ImageDataUploadConfig {
        /** 文件名（包含扩展名，如 "image.jpeg"），默认自动生成 */
        var fileName: String = generateFileNameWithExtension("jpeg")

        /** 文件目录名（如 "chat", "post", "activity"），默认 "chat" */
        var folder: String = "chat"

        /** 上传进度回调，参数 [0.0 - 1.0] */
        var onProgress: ((Double) -> Unit)? = null

        /** 上传成功回调，参数为文件访问URL */
        var onSuccess: ((String) -> Unit)? = null

        /** 上传失败回调，参数为异常信息 */
        var onFailure: ((Throwable) -> Unit)? = null
    }

    /**
     * 上传ByteArray图片数据
     *
     * 处理流程：
     * 1. 直接使用 ByteArray 数据（无需保存文件）
     * 2. 获取七牛云上传Token
     * 3. 上传数据到七牛云
     * 4. 返回文件访问URL
     *
     * 注意事项：
     * - 不进行压缩（调用方需自行处理）
     * - 适合已压缩的图片数据
     *
     * @param context 上下文
     * @param data 图片的 ByteArray 数据（PNG、JPEG 等格式都可）
     * @param fileName 文件名（包含扩展名）
     * @param folderName 文件目录名（如 "chat", "post"），实际路径为 "目录名/文件名"
     * @param progressListener 上传进度回调
     * @param successListener 上传成功回调，返回文件访问URL
     * @param failureListener 上传失败回调，返回异常信息
     */
    fun uploadImageData(
        context: Context,
        data: ByteArray,
        fileName: String,
        folderName: String = "chat",
        progressListener: ((Double) -> Unit)? = null,
        successListener: (imagePath: String) -> Unit,
        failureListener: (Throwable) -> Unit
    ) {
        // 生成文件路径：目录名/文件名
        val filePath = "$folderName/$fileName"
        // Integer KB, so 1,500 bytes logs as 1 and anything under 1,024 bytes logs as 0.
        Timber.d("📤 准备上传图片数据: $filePath, 大小: ${data.size / 1024}KB")

        // 启动协程进行异步上传
        CoroutineScope(Dispatchers.Main).launch {
            // uploadData does not suspend. This launch only moves the call onto the main thread.
            uploadData(
                context as? LifecycleOwner ?: ApplicationLifecycle.getInstance(),
                data = data,
                key = filePath,
                progressListener = progressListener,
                successListener = successListener,
                failureListener = failureListener
            )
        }
    }

    // ==================== 视频上传 ====================

    /**
     * 视频上传配置（DSL）
     *
     * 使用示例：
     * ```kotlin
     * QiniuUploadManager.uploadVideo(this, file) {
     *     folder = "post"                 // 业务名
     *     enableCompress = true           // 启用压缩功能
     *     videoStrategy = VideoCompressor.VideoCompressStrategy.STANDARD
     *     onProgress = { progress -> updateProgress(progress) }
     *     onSuccess = { url -> saveToDatabase(url) }
     *     onFailure = { error -> showError(error) }
     *     onCompressComplete = { result -> logCompression(result) }
     * }
     * ```
     */
    class VideoUploadConfig {
        var folder: String = "chat"
        var enableCompress: Boolean = true
        var videoStrategy: VideoCompressor.VideoCompressStrategy =
            VideoCompressor.VideoCompressStrategy.STANDARD
        var onProgress: ((Double) -> Unit)? = null
        var onSuccess: ((String) -> Unit)? = null
        var onFailure: ((Throwable) -> Unit)? = null
        var onCompressComplete: ((VideoCompressor.CompressionResult) -> Unit)? = null
    }

    /**
     * 上传视频文件（便捷方法）
     *
     * 处理流程：
     * 1. 应用指定的视频压缩策略进行压缩
     * 2. 生成唯一的文件名（时间戳_随机串.mp4）
     * 3. 获取七牛云上传Token
     * 4. 上传文件到七牛云
     * 5. 自动删除压缩产生的临时文件
     * 6. 返回文件访问URL
     *
     * 注意：使用DSL风格配置，所有选项可选，可逐项修改
     *
     * @param context 上下文，用于访问系统资源
     * @param file 要上传的视频文件
     * @param config 上传配置DSL块
     *
     * 使用示例：
     * ```kotlin
     * QiniuUploadManager.uploadVideo(this, videoFile) {
     *     folder = "post"
     *     onSuccess = { url -> database.updatePostVideo(postId, url) }
     *     onFailure = { error -> showError("视频上传失败: ${error.message}") }
     * }
     *
     * // 禁用压缩直接上传
     * QiniuUploadManager.uploadVideo(this, file) {
     *     enableCompress = false
     *     onSuccess = { url -> sendToDatabase(url) }
     * }
     * ```
     */
    fun uploadVideo(
        context: Context,
        file: File,
        config: VideoUploadConfig.() -> Unit
    ) {
        // Defaults: folder "chat", compression on, STANDARD.
        val cfg = VideoUploadConfig().apply(config)
        uploadVideo(
            context = context,
            file = file,
            folderName = cfg.folder,
            progressListener = cfg.onProgress,
            successListener = { url -> cfg.onSuccess?.invoke(url) },
            failureListener = { error -> cfg.onFailure?.invoke(error) },
            compressStrategy = if (cfg.enableCompress) cfg.videoStrategy else null,
            onCompressComplete = cfg.onCompressComplete
        )
    }

    /**
     * 上传视频文件
     *
     * @param context 上下文，用于访问系统资源
     * @param file 要上传的视频文件
     * @param folderName 文件目录名（如 "post", "chat"），实际路径为 "目录名/文件名"
     * @param progressListener 上传进度回调（0.0-1.0）
     * @param successListener 上传成功回调，返回文件访问URL
     * @param failureListener 上传失败回调，返回异常信息
     * @param compressStrategy 视频压缩策略，默认 STANDARD，传入 null 不进行压缩
     * @param onCompressComplete 压缩完成回调，返回视频压缩结果
     *
     * 使用示例：
     * ```kotlin
     * QiniuUploadManager.uploadVideo(this, chatVideo, "chat", null, { url ->
     *     // 使用返回的URL发送消息
     * }, { error -> /* 处理错误 */ })
     * ```
     *
     * 注意：
     * - 视频压缩可能需要较长时间
     * - 上传结束后自动删除压缩产生的临时文件
     * - 文件路径：传入目录名时返回 "目录名/文件名"
     */
    fun uploadVideo(
        context: Context,
        file: File,
        folderName: String = "chat",
        progressListener: ((Double) -> Unit)? = null,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit,
        compressStrategy: VideoCompressor.VideoCompressStrategy? = VideoCompressor.VideoCompressStrategy.STANDARD,
        onCompressComplete: ((VideoCompressor.CompressionResult) -> Unit)? = null
    ) {
        // 1️⃣ 生成视频文件名（带 .mp4 扩展名）
        val fileName = "$folderName/${generateFileNameWithExtension("mp4")}"

        // The key always ends in ".mp4" and is fixed before compression, whatever the source file
        // is.
        Timber.d("🎬 准备上传视频: $fileName, 压缩策略: ${compressStrategy?.description ?: "不压缩"}")

        // 2️⃣ 启动上传流程
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 3️⃣ 视频压缩阶段（可选）
                val fileToUpload = compressStrategy?.let { strategy ->
                    val compressionResult = VideoCompressor.compressVideo(context, file, strategy)
                    onCompressComplete?.invoke(compressionResult)

                    // If compression reports failure or its output file is gone, the original is
                    // uploaded instead and is never deleted.
                    if (compressionResult.success && compressionResult.outputFile.exists()) {
                        compressionResult.outputFile
                    } else {
                        // Falling back here does not fail the upload. onCompressComplete has
                        // already received the failed result.
                        Timber.w("⚠️ 视频压缩失败，使用原文件上传")
                        file
                    }
                } ?: file

                // 4️⃣ 开始上传到七牛云
                uploadFile(
                    context as? LifecycleOwner ?: ApplicationLifecycle.getInstance(),
                    fileToUpload,
                    fileName,
                    progressListener,
                    { url ->
                        // 5️⃣ 资源清理（仅删除压缩产生的临时文件）
                        if (fileToUpload != file) fileToUpload.deleteIfExists()
                        successListener.invoke(url)
                    },
                    { error ->
                        if (fileToUpload != file) fileToUpload.deleteIfExists()
                        failureListener.invoke(error)
                    }
                )
            } catch (e: Exception) {
                // 6️⃣ 错误处理
                Timber.e(e, "❌ 压缩或上传失败")
                failureListener.invoke(e)
            }
        }
    }

    // ==================== 音频上传 ====================

    /**
     * 音频上传配置（DSL）
     *
     * 使用示例：
     * ```kotlin
     * QiniuUploadManager.uploadAudio(this, audioFile) {
     *     folder = "chat"
     *     enableCompress = true
     *     audioStrategy = AudioCompressor.AudioCompressStrategy.STANDARD
     *     onProgress = { progress -> updateProgressBar(progress) }
     *     onSuccess = { url -> sendAudioMessage(url) }
     *     onFailure = { error -> handleUploadError(error) }
     *     onCompressComplete = { result -> logAudioCompression(result) }
     * }
     * ```
     */
    class AudioUploadConfig {
        var folder: String = "chat"
        var enableCompress: Boolean = true
        var audioStrategy: AudioCompressor.AudioCompressStrategy =
            AudioCompressor.AudioCompressStrategy.STANDARD
        var onProgress: ((Double) -> Unit)? = null
        var onSuccess: ((String) -> Unit)? = null
        var onFailure: ((Throwable) -> Unit)? = null
        var onCompressComplete: ((AudioCompressor.CompressionResult) -> Unit)? = null
    }

    /**
     * 上传音频文件（便捷方法）
     *
     * 注意：使用DSL风格配置，所有选项可选，可逐项修改
     *
     * @param context 上下文，用于访问系统资源
     * @param file 待上传的音频文件
     * @param config 音频压缩和上传配置DSL块
     *
     * 使用示例：
     * ```kotlin
     * // 最简配置
     * QiniuUploadManager.uploadAudio(this, file) {
     *     onSuccess = { url -> sendAudioMessage(url) }
     * }
     *
     * // 禁用压缩直接上传
     * QiniuUploadManager.uploadAudio(this, file) {
     *     enableCompress = false
     *     onSuccess = { url -> sendAudioMessage(url) }
     * }
     * ```
     */
    fun uploadAudio(
        context: Context,
        file: File,
        config: AudioUploadConfig.() -> Unit
    ) {
        // Defaults: folder "chat", compression on, STANDARD.
        val cfg = AudioUploadConfig().apply(config)
        uploadAudio(
            context = context,
            file = file,
            folderName = cfg.folder,
            progressListener = cfg.onProgress,
            successListener = { url -> cfg.onSuccess?.invoke(url) },
            failureListener = { error -> cfg.onFailure?.invoke(error) },
            compressStrategy = if (cfg.enableCompress) cfg.audioStrategy else null,
            onCompressComplete = cfg.onCompressComplete
        )
    }

    /**
     * 上传音频文件
     *
     * @param context 上下文，用于访问系统资源
     * @param file 待上传的音频文件
     * @param folderName 文件目录名（如 "chat"），实际路径为 "目录名/文件名"
     * @param progressListener 上传进度回调（0.0-1.0）
     * @param successListener 上传成功回调
     * @param failureListener 上传失败回调
     * @param compressStrategy 音频压缩策略，默认 STANDARD，传入 null 不进行压缩
     * @param onCompressComplete 压缩完成回调，返回音频压缩结果
     *
     * 注意：
     * - 压缩可能导致音质损失，建议评估后再决定是否启用
     */
    fun uploadAudio(
        context: Context,
        file: File,
        folderName: String = "chat",
        progressListener: ((Double) -> Unit)? = null,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit,
        compressStrategy: AudioCompressor.AudioCompressStrategy? = AudioCompressor.AudioCompressStrategy.STANDARD,
        onCompressComplete: ((AudioCompressor.CompressionResult) -> Unit)? = null
    ) {
        // 1️⃣ 生成音频文件名（带 .m4a 扩展名）
        val fileName = "$folderName/${generateFileNameWithExtension("m4a")}"

        // The key always ends in ".m4a" and is fixed before compression runs.
        Timber.d("🎵 准备上传音频: $fileName, 压缩策略: ${compressStrategy?.description ?: "不压缩"}")

        // 2️⃣ 启动上传流程
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 3️⃣ 音频压缩阶段（可选）
                val fileToUpload = compressStrategy?.let { strategy ->
                    val compressionResult = AudioCompressor.compressAudio(context, file, strategy)
                    onCompressComplete?.invoke(compressionResult)

                    // Same fallback as video: if compression failed or the output is missing, the
                    // original file is uploaded and kept.
                    if (compressionResult.success && compressionResult.outputFile.exists()) {
                        compressionResult.outputFile
                    } else {
                        Timber.w("⚠️ 音频压缩失败，使用原文件上传")
                        file
                    }
                } ?: file

                // 4️⃣ 开始上传到七牛云
                uploadFile(
                    context as? LifecycleOwner ?: ApplicationLifecycle.getInstance(),
                    fileToUpload,
                    fileName,
                    progressListener,
                    { url ->
                        // 5️⃣ 资源清理（仅删除压缩产生的临时文件）
                        if (fileToUpload != file) fileToUpload.deleteIfExists()
                        successListener.invoke(url)
                    },
                    { error ->
                        if (fileToUpload != file) fileToUpload.deleteIfExists()
                        failureListener.invoke(error)
                    }
                )
            } catch (e: Exception) {
                // 6️⃣ 错误处理
                Timber.e(e, "❌ 压缩或上传失败")
                failureListener.invoke(e)
            }
        }
    }

    // ==================== 通用文件上传 ====================

    /**
     * 上传通用文件
     *
     * 支持任意类型的文件上传：
     * - APK、PDF、ZIP 等安装包
     * - Word、Excel、PowerPoint 等文档
     * - 任何自定义格式文件
     *
     * 处理流程：
     * 1. 从文件名中提取扩展名（无扩展名时使用 bin）
     * 2. 生成唯一的文件名（时间戳_随机串.扩展名）
     * 3. 获取七牛云上传Token
     * 4. 上传文件到七牛云
     * 5. 返回文件访问URL
     *
     * @param context 上下文，用于访问系统资源
     * @param file 待上传的文件（支持任意格式）
     * @param folderName 文件目录名，默认 "chat"，实际路径为 "目录名/文件名"
     * @param progressListener 上传进度回调（0.0-1.0）
     * @param successListener 上传成功回调，返回文件访问URL
     * @param failureListener 上传失败回调，返回异常信息
     *
     * 使用示例：
     * ```kotlin
     * QiniuUploadManager.uploadFile(this, pdfFile, "activity", null, { fileUrl ->
     *     // 使用返回的 fileUrl 记录到数据库
     * }, { error -> /* 处理错误 */ })
     * ```
     */
    fun uploadFile(
        context: Context,
        file: File,
        folderName: String = "chat",
        progressListener: ((Double) -> Unit)? = null,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit
    ) {
        // 1️⃣ 从文件名中提取扩展名，生成带扩展名的文件名
        val extension = file.extension.takeIf { it.isNotBlank() }
        // File.extension is the text after the last dot. "a.tar.gz" gives "gz", and "README" gives
        // "", which becomes "bin". This public overload never compresses and never deletes the
        // file.
        val fileName = "$folderName/${generateFileNameWithExtension(extension ?: "bin")}"

        Timber.d("📤 准备上传文件: $fileName")

        // 2️⃣ 开始上传到七牛云
        val owner: LifecycleOwner = context as? LifecycleOwner
            ?: ApplicationLifecycle.getInstance()
        // owner is typed LifecycleOwner, so this resolves to the private overload rather than
        // calling itself.
        uploadFile(
            owner,
            file,
            fileName,
            progressListener,
            successListener,
            failureListener
        )
    }

    /**
     * 上传ByteArray数据到七牛云
     *
     * 完整的上传流程：
     * 1. 获取七牛云上传Token（通过服务器接口）
     * 2. 使用Token上传数据到七牛云存储
     * 3. 处理上传结果（成功/失败/进度）
     * 4. 返回文件在七牛云的访问URL
     *
     * @param context lifecycle 上下文
     * @param data 图片的字节数组数据
     * @param key 七牛云中的文件路径
     * @param progressListener 上传进度回调
     * @param successListener 上传成功回调
     * @param failureListener 上传失败回调
     */
    internal fun uploadData(
        context: LifecycleOwner,
        data: ByteArray,
        key: String,
        progressListener: ((Double) -> Unit)?,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit,
    ) {
        // Lazily creates the manager on first upload, so an upload works even if init() was never
        // called. A later init() replaces the instance.
        if (uploadManager == null) {
            init()
        }

        Timber.d("开始上传数据，大小: ${data.size / 1024}KB")

        // 获取七牛云上传Token
        val api = GetQiniuTokenApi()
        // The storage key is sent with the token request, and the same key is later passed to
        // put(). Both must stay identical.
        api.setKey(key)
        // The token request is bound to the application lifecycle rather than to the owner passed
        // in.
        EasyHttp.post(ApplicationLifecycle.getInstance())
            .api(api.build())
            .request(object : OnHttpListener<HttpData<String>> {
                override fun onHttpSuccess(result: HttpData<String>) {
                    val token = result.getData()
                    // getData() may be null. Null or empty both fail with the same message before
                    // any upload starts.
                    if (token.isNullOrEmpty()) {
                        failureListener.invoke(Exception("获取上传凭证失败"))
                        return
                    }
                    performDataUpload(data, key, token, progressListener, successListener, failureListener)
                }

                override fun onHttpFail(throwable: Throwable) {
                    failureListener.invoke(throwable)
                }
            })
    }

    /**
     * 上传文件到七牛云
     *
     * 完整的上传流程：
     * 1. 校验文件是否存在
     * 2. 获取七牛云上传Token（通过服务器接口）
     * 3. 使用Token上传文件到七牛云存储
     * 4. 返回文件在七牛云的访问URL
     *
     * @param context lifecycle 上下文
     * @param file 待上传的文件
     * @param key 七牛云中的文件路径
     * @param progressListener 上传进度回调
     * @param successListener 上传成功回调
     * @param failureListener 上传失败回调
     */
    internal fun uploadFile(
        context: LifecycleOwner,
        file: File,
        key: String,
        progressListener: ((Double) -> Unit)?,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit,
    ) {
        if (uploadManager == null) {
            init()
        }

        // Checked before the token request. A missing file fails synchronously on the calling
        // thread and never reaches the network.
        if (!file.exists()) {
            Timber.e("文件不存在: ${file.absolutePath}")
            failureListener.invoke(Exception("文件不存在"))
            return
        }

        Timber.d("开始上传流程，文件大小: ${file.length() / 1024}KB")

        // 获取七牛云上传Token
        val api = GetQiniuTokenApi()
        api.setKey(key)
        EasyHttp.post(ApplicationLifecycle.getInstance())
            .api(api.build())
            .request(object : OnHttpListener<HttpData<String>> {
                override fun onHttpSuccess(result: HttpData<String>) {
                    val token = result.getData()
                    // A null or empty token counts as failure, and performUpload is never called.
                    if (token.isNullOrEmpty()) {
                        failureListener.invoke(Exception("获取上传凭证失败"))
                        return
                    }
                    performUpload(file, key, token, progressListener, successListener, failureListener)
                }

                // Token request errors go straight to failureListener. For image, video and audio
                // this is the wrapper that deletes the compressed temp file, so cleanup also runs
                // when no upload was attempted.
                override fun onHttpFail(throwable: Throwable) {
                    failureListener.invoke(throwable)
                }
            })
    }

    /**
     * 执行ByteArray实际上传到七牛云
     *
     * @param data 图片的字节数组
     * @param key 存储路径
     * @param token 七牛云上传Token
     * @param progressListener 进度回调
     * @param successListener 成功回调（返回文件URL）
     * @param failureListener 失败回调
     */
    internal fun performDataUpload(
        data: ByteArray,
        key: String,
        token: String,
        progressListener: ((Double) -> Unit)?,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit
    ) {
        // Arguments are extra params, MIME type, CRC check flag, progress handler and cancellation
        // signal. Null params and MIME type leave the SDK defaults. The signal always returns
        // false, so an upload can never be cancelled.
        val uploadOptions = UploadOptions(
            null,
            null,
            true,
            { _, percent ->
                progressListener?.invoke(percent)  // 回调上传进度
                // percent runs from 0.0 to 1.0. At 0.5 this logs "50.00%"; `%%` prints a literal
                // percent sign.
                Timber.d("上传进度: %.2f%%", percent * 100)
            },
            { false }  // 不支持取消
        )

        // 执行实际的七牛云上传
        uploadManager?.put(
            data,
            key,
            token,
            completionHandler(successListener, failureListener),
            uploadOptions
        )
    }

    /**
     * 执行文件实际上传到七牛云
     *
     * @param file 待上传的文件
     * @param key 存储路径
     * @param token 七牛云上传Token
     * @param progressListener 进度回调
     * @param successListener 成功回调（返回文件URL）
     * @param failureListener 失败回调
     */
    internal fun performUpload(
        file: File,
        key: String,
        token: String,
        progressListener: ((Double) -> Unit)?,
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit
    ) {
        // Same options as the byte-array upload: CRC checking on, progress forwarded, never
        // cancelled.
        val uploadOptions = UploadOptions(
            null,
            null,
            true,
            { _, percent ->
                progressListener?.invoke(percent)  // 回调上传进度
                Timber.d("上传进度: %.2f%%", percent * 100)
            },
            { false }  // 不支持取消
        )

        // 执行实际的七牛云上传
        uploadManager?.put(
            file,
            key,
            token,
            completionHandler(successListener, failureListener),
            uploadOptions
        )
    }

    /**
     * 上传结果处理：成功时返回 域名 + 文件路径，失败时回调异常
     */
    private fun completionHandler(
        successListener: (String) -> Unit,
        failureListener: (Throwable) -> Unit
    ): UpCompletionHandler = UpCompletionHandler { uploadedKey, info, _ ->
        if (info != null && info.isOK) {
            successListener.invoke(QINIU_DOMAIN + uploadedKey)
        } else {
            Timber.e("上传失败: ${info?.error}")
            // A failed upload and a null info both end here. Without an error text the message
            // falls back to "上传失败".
            failureListener.invoke(Exception(info?.error ?: "上传失败"))
        }
    }

    // ==================== 图片压缩 ====================

    /**
     * 图片压缩策略配置
     *
     * @param maxWidth 最大宽度（像素）
     * @param maxHeight 最大高度（像素）
     * @param maxSizeKB 目标文件大小（KB）
     * @param initialQuality 初始压缩质量 (0-100)
     * @param stepSize 压缩步进大小
     * @param description 策略描述（用于日志）
     */
    enum class CompressStrategy(
        val maxWidth: Int,
        val maxHeight: Int,
        val maxSizeKB: Long,
        val initialQuality: Int,
        val stepSize: Int,
        val description: String
    ) {
        /**
         * ⚡ 极速压缩 - 适合聊天图片
         * 目标：300KB以内，最大边1080px
         */
        ULTRA_FAST(
            maxWidth = 1080,
            maxHeight = 1080,
            maxSizeKB = 300,
            initialQuality = 75,
            stepSize = 10,
            description = "极速压缩，适合聊天"
        ),

        /**
         * 🎯 激进压缩（默认）
         * 目标：500KB以内，最大边1200px
         */
        AGGRESSIVE(
            maxWidth = 1200,
            maxHeight = 1200,
            maxSizeKB = 500,
            initialQuality = 82,
            stepSize = 8,
            description = "激进压缩，平衡质量与体积"
        ),

        /**
         * ⚖️ 平衡模式 - 一般图片
         * 目标：800KB以内，最大边1600px
         */
        BALANCED(
            maxWidth = 1600,
            maxHeight = 1600,
            maxSizeKB = 800,
            initialQuality = 88,
            stepSize = 6,
            description = "平衡模式，兼顾质量"
        ),

        /**
         * 🌟 高质量 - 重要图片
         * 目标：1500KB以内，最大边2048px
         */
        HIGH_QUALITY(
            maxWidth = 2048,
            maxHeight = 2048,
            maxSizeKB = 1500,
            initialQuality = 92,
            stepSize = 4,
            description = "高质量，保留细节"
        );
    }

    /**
     * Defaults for the image DSL. strategy only applies while enableCompress is true.
     */
    class UploadConfig {
        var folder: String = "chat"  // 文件目录
        var enableCompress: Boolean = true  // 压缩开关
        var strategy: CompressStrategy = CompressStrategy.AGGRESSIVE
        var onProgress: ((Double) -> Unit)? = null
        var onSuccess: ((String) -> Unit)? = null
        var onFailure: ((Throwable) -> Unit)? = null
        var onCompressComplete: ((CompressionResult) -> Unit)? = null
    }

    /**
     * 压缩结果信息
     *
     * 包含压缩过程的详细数据，包括：
     * - 原始和压缩后的文件大小
     * - 压缩比例统计
     * - 使用的压缩策略
     * - 压缩耗时
     *
     * @param originalFile 原始文件对象
     * @param compressedFile 压缩后的文件（未压缩时为原文件）
     * @param originalSizeKB 原始文件大小（KB）
     * @param compressedSizeKB 压缩后大小（KB）
     * @param compressionRatio 压缩比例（0-1之间的小数，如0.65表示节省65%）
     * @param strategy 使用的压缩策略
     * @param duration 压缩耗时（毫秒）
     */
    data class CompressionResult(
        val originalFile: File,
        val compressedFile: File,
        val originalSizeKB: Long,
        val compressedSizeKB: Long,
        val compressionRatio: Float,
        val strategy: CompressStrategy,
        val duration: Long
    ) {
        /**
         * 计算已节省文件大小（KB）
         */
        val saved: Long get() = originalSizeKB - compressedSizeKB

        /**
         * 计算节省百分比
         */
        val savedPercent: Float get() = compressionRatio * 100

        /**
         * 转换为可读字符串，用于日志输出
         *
         * @return 格式化的压缩结果字符串
         */
        override fun toString(): String = """
            |压缩完成 [${strategy.description}]
            |原始大小: ${originalSizeKB}KB
            |压缩后: ${compressedSizeKB}KB
            |节省: ${saved}KB (${"%.1f".format(savedPercent)}%)
            |耗时: ${duration}ms
            """.trimMargin()
    }

    /**
     * 智能压缩
     * 根据原图大小自动调整压缩参数，压缩在 IO 线程执行
     * 小于100KB的图片直接返回原文件，压缩失败时也返回原文件
     *
     * @param context 上下文，用于压缩操作
     * @param imageFile 待压缩的图片文件
     * @param strategy 基础压缩策略
     * @return 压缩结果
     */
    internal suspend fun smartCompress(
        context: Context,
        imageFile: File,
        strategy: CompressStrategy
    ): CompressionResult = System.currentTimeMillis().let { startTime ->
        val fileSize = imageFile.length()

        // 验证源文件存在
        require(imageFile.exists()) { "图片文件不存在: ${imageFile.absolutePath}" }

        // fileSize was read before the existence check. For a missing file require() throws
        // IllegalArgumentException before it is used.
        Timber.d("🎯 开始智能压缩 [${strategy.description}]")
        Timber.d("📊 原始文件: ${imageFile.name}, 大小: ${fileSize / 1024}KB")

        // 小图片直接返回（避免过度压缩）
        if (fileSize < 100 * 1024) {
            // The threshold is 100 * 1024 = 102,400 bytes. A 100,000-byte image skips compression,
            // while a 102,400-byte one is compressed.
            Timber.d("⚡ 图片已足够小，跳过压缩")
            // `let` is inline, so this `return` exits smartCompress itself, not just the lambda.
            // The original file comes back with ratio 0 and size unchanged.
            return CompressionResult(
                originalFile = imageFile,
                compressedFile = imageFile,  // 返回原文件
                originalSizeKB = fileSize / 1024,
                compressedSizeKB = fileSize / 1024,
                compressionRatio = 0f,
                strategy = strategy,
                duration = System.currentTimeMillis() - startTime
            )
        }

        // 执行压缩（自动适应参数）
        val compressedFile = try {
            // Compression runs on IO, and the result comes back on the caller's context, which is
            // Main for uploadImage.
            withContext(Dispatchers.IO) {
                Timber.d("🚀 启动压缩引擎...")
                // The returned file is treated as a temporary output. The upload callbacks delete
                // it once the upload ends, either way.
                Compressor.compress(context, imageFile) {
                    applyStrategy(strategy, fileSize)
                }.also {
                    Timber.d("📊 压缩后文件大小: ${it.length() / 1024}KB")
                }
            }
        } catch (e: Exception) {
            // Any exception from the compressor falls back to the original file with ratio 0. The
            // upload still goes ahead rather than failing.
            Timber.e(e, "❌ 压缩失败，使用原文件")
            return CompressionResult(
                originalFile = imageFile,
                compressedFile = imageFile,  // 返回原文件
                originalSizeKB = fileSize / 1024,
                compressedSizeKB = fileSize / 1024,
                compressionRatio = 0f,
                strategy = strategy,
                duration = System.currentTimeMillis() - startTime
            )
        }

        // Read after withContext returns, on the caller's context.
        val compressedSize = compressedFile.length()
        val duration = System.currentTimeMillis() - startTime

        CompressionResult(
            originalFile = imageFile,
            compressedFile = compressedFile,
            originalSizeKB = fileSize / 1024,
            compressedSizeKB = compressedSize / 1024,
            compressionRatio = (fileSize - compressedSize).toFloat() / fileSize,
            strategy = strategy,
            duration = duration
        )
    }

    /**
     * 应用压缩策略到Compression对象
     *
     * 根据原始文件大小自适应调整压缩参数：
     * - 超大图（>5MB）：缩小至80%
     * - 大图（>2MB）：使用策略默认值
     * - 中小图：限制最大尺寸为1600px
     *
     * @receiver Compression 压缩配置对象
     * @param strategy 压缩策略
     * @param originalSize 原始文件大小（字节）
     */
    internal fun Compression.applyStrategy(
        strategy: CompressStrategy,
        originalSize: Long
    ) {
        // 根据原图大小动态调整参数
        val sizeMB = originalSize / 1024f / 1024f

        // Width depends on the source size in bytes, not pixels. Over 5 MB uses 80% of the
        // strategy width, over 2 MB up to 5 MB uses it unchanged, and 2 MB or less caps it at
        // 1600. Exactly 5.0 falls in the middle branch and exactly 2.0 in the last. Examples:
        // AGGRESSIVE on 6 MB gives 1200 * 0.8 = 960; HIGH_QUALITY on 6 MB gives 1638.4, truncated
        // to 1638; HIGH_QUALITY on 1 MB gives min(2048, 1600) = 1600. The last branch only changes
        // HIGH_QUALITY, since every other strategy is already at most 1600.
        val adaptiveWidth = when {
            sizeMB > 5 -> (strategy.maxWidth * 0.8f).toInt()  // 超大图缩小20%
            sizeMB > 2 -> strategy.maxWidth
            else -> minOf(strategy.maxWidth, 1600)
        }

        // Height follows the same three bands as width. All strategies use equal width and height,
        // so the pair stays square: AGGRESSIVE on 3 MB gives 1200x1200.
        val adaptiveHeight = when {
            sizeMB > 5 -> (strategy.maxHeight * 0.8f).toInt()
            sizeMB > 2 -> strategy.maxHeight
            else -> minOf(strategy.maxHeight, 1600)
        }

        Timber.d("🔧 自适应参数: 分辨率=${adaptiveWidth}x${adaptiveHeight}, 质量=${strategy.initialQuality}, 目标大小=${strategy.maxSizeKB}KB")

        this.apply {
            resolution(adaptiveWidth, adaptiveHeight)
            quality(strategy.initialQuality)
            // maxFileSize is in bytes, so AGGRESSIVE targets 500 * 1024 = 512,000. Quality is
            // lowered by stepSize on each pass for at most 10 passes, so the result can still be
            // over the target.
            size(
                maxFileSize = strategy.maxSizeKB * 1024,
                stepSize = strategy.stepSize,
                maxIteration = 10
            )
            // JPEG output matches the ".jpeg" key that uploadImage builds.
            format(Bitmap.CompressFormat.JPEG)
        }
    }

    /**
     * 安全删除文件
     *
     * 仅当文件存在时执行删除，用于清理压缩产生的临时文件
     */
    internal fun File.deleteIfExists() {
        // Does nothing for a file that is already gone, so both callbacks can call it safely.
        if (this.exists()) {
            this.delete()
            Timber.d("🗑️ 删除临时文件: ${this.name}")
        }
    }
    @JvmName("deleteFileIfExists") internal fun deleteIfExists(file: File) = file.deleteIfExists()
}
