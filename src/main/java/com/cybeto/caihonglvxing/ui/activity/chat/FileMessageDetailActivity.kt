/*
 * Shows one chat file message and lets the user preview it or save it to shared storage. The bean
 * passed to start is bound at once and then replaced by the server copy fetched by id. Preview
 * sends images, videos and audio to in-app players and other files to an external app, first
 * downloading to a cache temp file when no local copy exists. Downloading saves to the album or
 * the downloads folder through MediaStore on Android Q and later, or by a file copy earlier. The
 * downloading flag and progress drive both buttons and the hint, and previewTempFile is deleted on
 * the next onResume.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.GetMessageDetailApi
import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.VoicePlayer
import com.cybeto.caihonglvxing.other.AppConfig
import com.cybeto.caihonglvxing.permission.PermissionDescription
import com.cybeto.caihonglvxing.permission.PermissionInterceptor
import com.cybeto.caihonglvxing.ui.activity.common.ImagePreviewActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.cybeto.caihonglvxing.util.ChatFileUtil
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.hjq.http.listener.OnDownloadListener
import com.hjq.http.model.HttpMethod
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 聊天文件消息详情页，支持预览和下载文件
 */
class FileMessageDetailActivity : AppActivity() {

    companion object {
        /**
         * Both extras are written by start; the id triggers a server refresh and the bean gives an
         * immediate first binding.
         */
        private const val EXTRA_MESSAGE_ID = "message_id"
        private const val EXTRA_MESSAGE = "message"
        /**
         * Every temp download in cacheDir gets this prefix, which is how clearTempFiles finds
         * leftovers to delete.
         */
        private const val TEMP_FILE_PREFIX = "chat_file_temp_"

        fun start(context: Context, message: ChatMessageBean) {
            val intent = Intent(context, FileMessageDetailActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE_ID, message.id)
                // The bean is read back in initView with getSerializable and a safe cast, so a
                // bean of another type yields null there.
                putExtra(EXTRA_MESSAGE, message)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The views are nullable and every use goes through a safe call, so a view absent from the
     * layout is skipped instead of crashing.
     */
    private val ivFileIcon: ImageView? by lazy { findViewById(R.id.iv_file_icon) }
    private val tvFileName: TextView? by lazy { findViewById(R.id.tv_file_name) }
    private val tvFileSize: TextView? by lazy { findViewById(R.id.tv_file_size) }
    private val btnPreview: TextView? by lazy { findViewById(R.id.btn_preview) }
    private val btnDownload: TextView? by lazy { findViewById(R.id.btn_download) }
    private val tvHint: TextView? by lazy { findViewById(R.id.tv_hint) }

    private var message: ChatMessageBean? = null
    /**
     * Cache file handed to an external app, kept until the user comes back so the other app can
     * still read it.
     */
    private var previewTempFile: File? = null
    /**
     * Set only after the chooser started, so the next onResume deletes previewTempFile exactly
     * once.
     */
    private var previewTempCleanupPending = false
    /**
     * Shared by the preview download and the save download, so only one transfer runs at a time
     * and both buttons stay disabled while it does.
     */
    private var downloading = false
    private var downloadProgress = 0
    /**
     * Hint shown whenever no download is running; it stays empty until bindMessage picks it by
     * file type.
     */
    private var defaultHintText = ""

    override fun getLayoutId(): Int = R.layout.activity_file_message_detail

    override fun initView() {
        setTitle("文件详情")
        // Runs before anything is downloaded, so only temp files left in cacheDir by earlier use
        // are removed.
        clearTempFiles()
        message = getSerializable(EXTRA_MESSAGE) as? ChatMessageBean
        btnPreview?.setOnClickListener { handlePreviewClick() }
        btnDownload?.setOnClickListener { downloadFile() }
    }

    override fun onResume() {
        super.onResume()
        // Reached when the user returns from the external viewer, which no longer needs the temp
        // file.
        if (previewTempCleanupPending) {
            previewTempCleanupPending = false
            previewTempFile?.delete()
            previewTempFile = null
        }
    }

    override fun initData() {
        // 优先使用传递的消息数据，再根据ID刷新详情
        message?.let { bindMessage(it) }
        // With an id the passed bean is refreshed; without one the passed bean is kept, and only
        // when both are missing does the page close.
        val messageId = getString(EXTRA_MESSAGE_ID)
        if (!messageId.isNullOrEmpty()) {
            fetchMessageDetail(messageId)
        } else if (message == null) {
            toast("参数错误")
            finish()
        }
    }
    // 请求消息详情，同步更新本地数据信息。
    private fun fetchMessageDetail(messageId: String) {
        showLoadingDialog()
        EasyHttp.get(this)
            .api(GetMessageDetailApi().setMessageId(messageId))
            .request(object : HttpCallbackProxy<HttpData<ChatMessageBean>>(this) {
                override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
                    // The dialog is hidden on success and failure alike; a failed result or null
                    // data leaves the current binding as it is.
                    hideLoadingDialog()
                    if (result.isRequestSuccess()) {
                        result.getData()?.let {
                            message = it
                            bindMessage(it)
                        }
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    hideLoadingDialog()
                }
            })
    }

    // 绑定消息
    private fun bindMessage(item: ChatMessageBean) {
        // Name, size and MIME all come from ChatFileUtil, so the same item always shows the same
        // values here and in the preview and save paths.
        val fileName = ChatFileUtil.resolveFileName(item)
        val fileSize = ChatFileUtil.resolveFileSize(item)
        val fileMime = ChatFileUtil.resolveFileMime(item)
        ChatFileUtil.setFileTypeIcon(ivFileIcon, item)
        tvFileName?.text = fileName
        tvFileSize?.text = ChatFileUtil.formatFileSize(fileSize)
        // Only the MIME decides the hint, matching the branch saveFileToSystem later takes: a
        // video gets the album hint, a PDF the downloads hint.
        defaultHintText = if (ChatFileUtil.isImageFile(fileMime) || ChatFileUtil.isVideoFile(fileMime)) {
            "下载后将保存到相册"
        } else {
            "下载后将保存到系统下载/文件管理器"
        }
        tvHint?.text = defaultHintText
        // Writes the new hint right away unless a download is running, in which case the progress
        // text stays.
        updateDownloadUi()
    }

    // 处理预览逻辑
    private fun handlePreviewClick() {
        val item = message ?: return
        val fileName = ChatFileUtil.resolveFileName(item)
        val fileMime = ChatFileUtil.resolveFileMime(item)
        val localFile = resolveLocalOrDownloadedFile(item)
        val url = item.file_url
        // After this check a null localFile means url is non-empty, which is why the url!! calls
        // below cannot fail.
        if (url.isNullOrEmpty() && localFile == null) {
            toast("文件地址为空")
            return
        }
        when {
            ChatFileUtil.isImageFile(fileMime) -> {
                if (localFile != null) {
                    ImagePreviewActivity.start(this, localFile.absolutePath)
                } else {
                    ImagePreviewActivity.start(this, url!!)
                }
            }
            ChatFileUtil.isVideoFile(fileMime) -> {
                if (localFile != null) {
                    VideoPlayerActivity.start(this, localFile.absolutePath, true, fileName)
                } else {
                    VideoPlayerActivity.start(this, url!!, false, fileName)
                }
            }
            ChatFileUtil.isAudioFile(fileMime) -> {
                if (localFile != null) {
                    VoicePlayer.play(localFile.absolutePath)
                } else {
                    VoicePlayer.play(url!!)
                }
            }
            // Other types need an external app; the MIME falls back to the generic binary type so
            // the chooser still opens.
            localFile != null -> {
                openWithExternalApp(localFile, fileMime ?: "application/octet-stream")
            }
            else -> {
                downloadTempAndOpen(item)
            }
        }
    }

    // 下载文件到系统目录
    private fun downloadFile() {
        val item = message ?: return
        // Taps during a transfer are ignored instead of starting a second download.
        if (downloading) {
            return
        }
        ensureExternalStoragePermission {
            val localFile = ChatFileUtil.resolveLocalFile(item)
            if (localFile != null) {
                // A local copy is saved but not deleted, since the app does not own it as a temp
                // file.
                saveFileToSystem(item, localFile, false)
                return@ensureExternalStoragePermission
            }
            val url = item.file_url
            if (!url.isNullOrEmpty()) {
                val tempFile = createTempDownloadFile(item)
                startDownload(url, tempFile) {
                    // The temp download is deleted only after a successful save (see
                    // saveFileToSystem).
                    saveFileToSystem(item, it, true)
                }
            } else {
                toast("文件地址为空")
            }
        }
    }

    // 下载文件到缓存目录
    private fun downloadTempAndOpen(item: ChatMessageBean) {
        val url = item.file_url
        if (url.isNullOrEmpty()) {
            toast("文件地址为空")
            return
        }
        // The URL is checked first so an empty address is reported even while another download
        // runs.
        if (downloading) {
            return
        }
        val tempFile = createTempDownloadFile(item)
        startDownload(url, tempFile) {
            val fileMime = ChatFileUtil.resolveFileMime(item)
            val opened = openWithExternalApp(it, fileMime ?: "application/octet-stream")
            // On success the file is kept for the viewer and cleaned up on return; if no app could
            // open it, it is deleted at once.
            if (opened) {
                previewTempFile = it
                previewTempCleanupPending = true
            } else {
                it.delete()
            }
        }
    }

    // 开始加载文件到指定目录
    private fun startDownload(url: String, targetFile: File, onSuccess: (File) -> Unit) {
        // State and UI are set before the request so both buttons are disabled from the first
        // moment.
        downloading = true
        downloadProgress = 0
        updateDownloadUi()
        EasyHttp.download(this)
            .method(HttpMethod.GET)
            .file(targetFile)
            .url(url)
            .resumableTransfer(true)
            .listener(object : OnDownloadListener {
                override fun onDownloadStart(file: File) {
                }

                override fun onDownloadProgressChange(file: File, progress: Int) {
                    // Progress is a percentage; updateDownloadUi prints it on the button and the
                    // hint.
                    downloadProgress = progress
                    updateDownloadUi()
                }

                override fun onDownloadSuccess(file: File) {
                    // State is reset before onSuccess so any UI update made by the callback sees
                    // the idle state.
                    downloading = false
                    downloadProgress = 100
                    updateDownloadUi()
                    onSuccess(file)
                }

                override fun onDownloadFail(file: File, throwable: Throwable) {
                    downloading = false
                    downloadProgress = 0
                    updateDownloadUi()
                    toast("下载失败")
                    // The partial file is removed so a failed transfer leaves nothing in cacheDir.
                    file.delete()
                }

                override fun onDownloadEnd(file: File) {
                }
            })
            .start()
    }

    // 更新下载按钮和提示的状态
    private fun updateDownloadUi() {
        // The hint is made visible in both branches; at 42% the button and hint both read "下载中
        // 42%".
        btnPreview?.setEnabled(!downloading)
        btnDownload?.setEnabled(!downloading)
        if (downloading) {
            btnDownload?.text = "下载中 ${downloadProgress}%"
            tvHint?.visibility = View.VISIBLE
            tvHint?.text = "下载中 ${downloadProgress}%"
        } else {
            btnDownload?.text = "下载"
            tvHint?.visibility = View.VISIBLE
            tvHint?.text = defaultHintText
        }
    }

    private fun resolveLocalOrDownloadedFile(item: ChatMessageBean): File? {
        return ChatFileUtil.resolveLocalFile(item)
    }

    private fun createTempDownloadFile(item: ChatMessageBean): File {
        // An empty name becomes a timestamp name, and slashes are replaced so the result stays one
        // file directly in cacheDir: "a/b.pdf" at time 123 gives "chat_file_temp_123_a_b.pdf".
        val fileName = ChatFileUtil.resolveFileName(item).ifEmpty { "file_${System.currentTimeMillis()}" }
        val safeName = fileName.replace("\\", "_").replace("/", "_")
        val tempName = "$TEMP_FILE_PREFIX${System.currentTimeMillis()}_$safeName"
        return File(cacheDir, tempName)
    }

    // 使用第三方软件打开文件
    private fun openWithExternalApp(file: File, mime: String): Boolean {
        // The authority is the package name plus ".provider", and the file must lie under a path
        // that provider exposes.
        val uri = FileProvider.getUriForFile(this, AppConfig.getPackageName() + ".provider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // The read grant lets the chosen app open the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Any failure to launch is reported as no suitable app and returns false, so the caller
        // deletes the temp file.
        return try {
            startActivity(Intent.createChooser(intent, "打开文件"))
            true
        } catch (e: Exception) {
            toast("没有可用应用打开该文件")
            false
        }
    }

    // 检测权限是否通过，不通过就需要获取
    private fun ensureExternalStoragePermission(onGranted: () -> Unit) {
        // From Q on the saves go through MediaStore, so no storage permission is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onGranted()
            return
        }
        val permissions = mutableListOf<IPermission>(
            PermissionLists.getReadExternalStoragePermission(),
            PermissionLists.getWriteExternalStoragePermission()
        )
        // Already granted permissions run the action immediately without showing the request flow.
        if (XXPermissions.isGrantedPermissions(this, permissions)) {
            onGranted()
            return
        }
        XXPermissions.with(this)
            .permissions(permissions)
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .unchecked()
            .request { _, deniedList -> if (deniedList.isEmpty()) onGranted() }
    }

    // 保存文件到系统目录
    private fun saveFileToSystem(item: ChatMessageBean, sourceFile: File, deleteSourceAfterSave: Boolean) {
        val fileName = ChatFileUtil.resolveFileName(item)
        // The MIME falls back to the generic binary type, which routes the file to the downloads
        // folder.
        val fileMime = ChatFileUtil.resolveFileMime(item) ?: "application/octet-stream"
        // Copying runs on the IO dispatcher; the toast and UI refresh are switched back to Main
        // afterwards.
        lifecycleScope.launch(Dispatchers.IO) {
            val saved = when {
                ChatFileUtil.isImageFile(fileMime) -> saveImageToAlbum(sourceFile, fileName, fileMime)
                ChatFileUtil.isVideoFile(fileMime) -> saveVideoToAlbum(sourceFile, fileName, fileMime)
                else -> saveFileToDownloads(sourceFile, fileName, fileMime)
            }
            // This local message shadows the field and holds the toast text only.
            val message = if (saved) {
                when {
                    ChatFileUtil.isImageFile(fileMime) -> "图片已保存到相册"
                    ChatFileUtil.isVideoFile(fileMime) -> "视频已保存到相册"
                    else -> "文件已保存到下载"
                }
            } else {
                "保存失败"
            }
            // A failed save keeps the downloaded temp file.
            if (deleteSourceAfterSave && saved) {
                sourceFile.delete()
            }
            withContext(Dispatchers.Main) {
                toast(message)
                updateDownloadUi()
            }
        }
    }

    // 清除本地临时文件
    private fun clearTempFiles() {
        // Only regular files with the temp prefix are deleted; a null listing deletes nothing.
        val cacheDir = cacheDir ?: return
        cacheDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name.startsWith(TEMP_FILE_PREFIX)) {
                file.delete()
            }
        }
    }

    // 保存图片到相册
    private fun saveImageToAlbum(sourceFile: File, displayName: String, mimeType: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, sanitizeDisplayName(displayName))
                put(MediaStore.Images.Media.MIME_TYPE, mimeType.ifEmpty { "image/*" })
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/彩虹旅行")
                // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are
                // written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            val success = writeFileToUri(sourceFile, uri)
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            // The pending flag is cleared before a failed entry is deleted, so only a completely
            // written image stays visible.
            resolver.update(uri, values, null, null)
            if (!success) {
                resolver.delete(uri, null, null)
            }
            return success
        }
        // Before Q the file is copied into the public Pictures folder under the app's subfolder,
        // then scanned so the gallery lists it.
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val targetDir = File(picturesDir, "彩虹旅行")
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        val targetFile = resolveUniqueFile(targetDir, sanitizeDisplayName(displayName))
        return try {
            // resolveUniqueFile already chose a free name; with overwrite false copyTo throws
            // rather than replace an existing file, which returns false.
            sourceFile.copyTo(targetFile, overwrite = false)
            MediaScannerConnection.scanFile(this, arrayOf(targetFile.absolutePath), arrayOf(mimeType), null)
            true
        } catch (e: Exception) {
            false
        }
    }

    // 保存视频到相册
    private fun saveVideoToAlbum(sourceFile: File, displayName: String, mimeType: String): Boolean {
        // Same pending-insert, write, publish-or-delete sequence as saveImageToAlbum, but in the
        // Movies folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, sanitizeDisplayName(displayName))
                put(MediaStore.Video.Media.MIME_TYPE, mimeType.ifEmpty { "video/*" })
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/彩虹旅行")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val resolver = contentResolver
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            val success = writeFileToUri(sourceFile, uri)
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            if (!success) {
                resolver.delete(uri, null, null)
            }
            return success
        }
        val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val targetDir = File(moviesDir, "彩虹旅行")
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        val targetFile = resolveUniqueFile(targetDir, sanitizeDisplayName(displayName))
        return try {
            sourceFile.copyTo(targetFile, overwrite = false)
            MediaScannerConnection.scanFile(this, arrayOf(targetFile.absolutePath), arrayOf(mimeType), null)
            true
        } catch (e: Exception) {
            false
        }
    }

    // 保存文件到下载文件夹
    private fun saveFileToDownloads(sourceFile: File, displayName: String, mimeType: String): Boolean {
        // MediaStore.Downloads is only used inside this Q branch; earlier versions copy into the
        // public Downloads folder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, sanitizeDisplayName(displayName))
                put(MediaStore.Downloads.MIME_TYPE, mimeType.ifEmpty { "application/octet-stream" })
                // Files go into a "下载" subfolder of the system Downloads directory on both paths.
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/下载")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
            val success = writeFileToUri(sourceFile, uri)
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            if (!success) {
                resolver.delete(uri, null, null)
            }
            return success
        }
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val targetDir = File(downloadDir, "下载")
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        val targetFile = resolveUniqueFile(targetDir, sanitizeDisplayName(displayName))
        return try {
            sourceFile.copyTo(targetFile, overwrite = false)
            MediaScannerConnection.scanFile(this, arrayOf(targetFile.absolutePath), arrayOf(mimeType), null)
            true
        } catch (e: Exception) {
            false
        }
    }

    // 将本地文件通过流的形式保存文件到对应目录
    private fun writeFileToUri(sourceFile: File, uri: Uri): Boolean {
        return try {
            // A null stream from the resolver returns false; both streams are closed by use even
            // when copying throws.
            contentResolver.openOutputStream(uri)?.use { output ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: return false
            true
        } catch (e: Exception) {
            false
        }
    }

    // 处理文件名称
    private fun sanitizeDisplayName(displayName: String): String {
        // The name is trimmed, an empty one gets a timestamp name, and slashes become underscores:
        // " a/b.png " becomes "a_b.png".
        val name = displayName.trim().ifEmpty { "file_${System.currentTimeMillis()}" }
        return name.replace("\\", "_").replace("/", "_")
    }

    // 获取唯一的文件名称
    private fun resolveUniqueFile(dir: File, displayName: String): File {
        // An existing "photo.jpg" becomes "photo_<millis>.jpg"; a name whose only dot is at index
        // 0, such as ".cfg", gets the timestamp appended with no extension split.
        val safeName = displayName.ifEmpty { "file_${System.currentTimeMillis()}" }
        val file = File(dir, safeName)
        if (!file.exists()) {
            return file
        }
        val dotIndex = safeName.lastIndexOf('.')
        val base = if (dotIndex > 0) safeName.substring(0, dotIndex) else safeName
        val ext = if (dotIndex > 0) safeName.substring(dotIndex) else ""
        return File(dir, "${base}_${System.currentTimeMillis()}$ext")
    }
}
