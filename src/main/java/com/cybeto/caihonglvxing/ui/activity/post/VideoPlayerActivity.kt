/*
 * Shows one video, given as a local path or a remote URL, in a full-screen PlayerView, and offers
 * deletion for local files or saving to the gallery for remote ones. The start helper packs the
 * path, local flag and title into the Intent. initData reads them back, shows the matching action
 * button and starts playback. Deleting removes the file, then returns RESULT_OK with the path to
 * the caller and finishes. Downloading first clears storage permission, which is only requested
 * below Android 10, then on an IO coroutine streams the URL into a cache temp file, copies it into
 * Movies through MediaStore or a plain file copy, and removes the temp file.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.permission.PermissionDescription
import com.cybeto.caihonglvxing.permission.PermissionInterceptor
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.cybeto.caihonglvxing.widget.PlayerView
import com.hjq.base.BaseDialog
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 视频播放页面
 * 使用PlayerView播放视频，支持全屏播放、手势控制等功能
 */
class VideoPlayerActivity : AppActivity(), PlayerView.OnPlayListener {

    /**
     * These keys are written by start and read back in initData, so both sides stay in step only
     * through these constants.
     */
    companion object {
        private const val EXTRA_VIDEO_PATH = "video_path"
        private const val EXTRA_IS_LOCAL = "is_local"
        private const val EXTRA_VIDEO_TITLE = "video_title"

        /**
         * 启动视频播放页面
         * @param context 上下文
         * @param videoPath 视频路径（本地路径或远程URL）
         * @param isLocal 是否为本地视频
         * @param title 视频标题
         */
        fun start(context: Context, videoPath: String, isLocal: Boolean = true, title: String? = null) {
            // A null title is still put into the Intent; initData then reads null, and playback
            // falls back to a default title.
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra(EXTRA_VIDEO_PATH, videoPath)
            intent.putExtra(EXTRA_IS_LOCAL, isLocal)
            intent.putExtra(EXTRA_VIDEO_TITLE, title)
            context.startActivity(intent)
        }
    }

    /**
     * The lookup is lazy and nullable, and every use goes through ?. so a layout without this view
     * makes each call a no-op instead of a crash.
     */
    private val playerView: PlayerView? by lazy { findViewById(R.id.player_view) }
    private var videoPath: String? = null
    private var videoTitle: String? = null
    /**
     * Stays true when the caller omits the extra, because initData reads it with a default of
     * true.
     */
    private var isLocalVideo = true

    override fun getLayoutId(): Int = R.layout.activity_video_player

    /**
     * The delete and download handlers read videoPath only when tapped, so they act on whatever
     * initData has stored by then.
     */
    override fun initView() {
        // 设置生命周期所有者
        playerView?.setLifecycleOwner(this)
        // 设置监听器
        playerView?.setOnPlayListener(this)
        
        // 设置删除按钮监听
        playerView?.setOnDeleteClickListener {
            showDeleteConfirmation()
        }
        
        // 设置下载按钮监听
        playerView?.setOnDownloadClickListener {
            startDownload()
        }
        
    }

    override fun initData() {
        // 获取传入的参数
        videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
        isLocalVideo = intent.getBooleanExtra(EXTRA_IS_LOCAL, true)
        videoTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE)

        // 检查必要参数
        if (videoPath.isNullOrEmpty()) {
            toast("视频路径不能为空")
            finish()
            return
        }

        // 设置标题
        title = "视频详情"
        
        // 设置按钮状态和显示
        setupActionButtons()
        
        // 开始播放视频
        startVideoPlayback()
    }
    
    /**
     * 设置操作按钮的显示和状态
     */
    private fun setupActionButtons() {
        // Exactly one of the two action buttons is visible: delete for local files, download for
        // remote ones.
        if (isLocalVideo) {
            // 本地视频：显示删除按钮，隐藏下载按钮
            playerView?.showDeleteButton(true)
            playerView?.showDownloadButton(false)
        } else {
            // 网络视频：显示下载按钮，隐藏删除按钮
            playerView?.showDeleteButton(false)
            playerView?.showDownloadButton(true)
        }
    }
    
    /**
     * 显示删除确认对话框
     */
    private fun showDeleteConfirmation() {
        MessageDialog.Builder(this)
            .setMessage("确定要删除这个视频吗？")
            .setConfirm("删除")
            .setCancel("取消")
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    // The file is deleted only on confirm; cancel just lets the dialog close.
                    deleteVideo()
                }

                override fun onCancel(dialog: BaseDialog?) {
                    super.onCancel(dialog)
                }
            })
            .show()
    }
    
    /**
     * 删除视频
     */
    private fun deleteVideo() {
        try {
            // The return inside this let exits deleteVideo itself, so a failed delete keeps the
            // page open and sets no result.
            videoPath?.let { path ->
                val file = File(path)
                if (file.exists() && file.isFile) {
                    if (!file.delete()) {
                        toast("删除视频失败")
                        return
                    }
                    toast("视频删除成功")
                } else {
                    toast("视频文件不存在")
                }
            }
            
            // 通知父页面删除成功
            val intent = Intent().apply {
                putExtra("action", "delete_video")
                putExtra("video_path", videoPath)
            }
            // This point is reached after a successful delete and also when the file was already
            // gone, so in both cases the caller gets action "delete_video" and the path.
            setResult(RESULT_OK, intent)
            finish()
            
        } catch (e: Exception) {
            Timber.e(e, "删除视频失败")
            toast("删除视频失败: ${e.message}")
        }
    }
    
    /**
     * 开始下载视频
     */
    private fun startDownload() {
        if (videoPath.isNullOrEmpty()) {
            toast("视频地址为空")
            return
        }
        ensureStoragePermission { downloadVideoToFile() }
    }

    /**
     * 确认并请求存储权限
     * @param onGranted 权限授予后的回调
     */
    private fun ensureStoragePermission(onGranted: () -> Unit) {
        // From Android 10 the save goes through MediaStore into the app's own entry, so no storage
        // permission is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onGranted()
            return
        }
        val permissions: MutableList<IPermission> = mutableListOf(
            PermissionLists.getReadExternalStoragePermission(),
            PermissionLists.getWriteExternalStoragePermission()
        )
        // If read and write are already granted, the explanatory dialog is skipped and the
        // download starts at once.
        if (XXPermissions.isGrantedPermissions(this, permissions)) {
            onGranted()
            return
        } else {
            showStoragePermissionDialog(onGranted)
        }
    }

    /**
     * 显示存储权限请求对话框
     */
    private fun showStoragePermissionDialog(onGranted: () -> Unit) {
        // The dialog cannot be dismissed by tapping outside, so the user must choose to authorize
        // or cancel.
        MessageDialog.Builder(this)
            .setTitle("需要存储权限")
            .setMessage("为了将视频保存到相册，需要授予存储权限。")
            .setConfirm("去授权")
            .setCancel("取消")
            .setCancelable(false)
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    requestStoragePermission(onGranted)
                }

                override fun onCancel(dialog: BaseDialog) {
                    toast("未获得存储权限，无法下载视频")
                }
            }).show()
    }

    /**
     * 请求存储权限
     */
    private fun requestStoragePermission(onGranted: () -> Unit) {
        val permissions: MutableList<IPermission> = mutableListOf(
            PermissionLists.getReadExternalStoragePermission(),
            PermissionLists.getWriteExternalStoragePermission()
        )
        // The callback gets the granted and denied lists, and the download runs only when nothing
        // was denied, meaning both read and write were granted.
        XXPermissions.with(this)
            .permissions(permissions)
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .unchecked()
            .request { _: MutableList<IPermission>, deniedList: MutableList<IPermission> ->
                if (deniedList.isEmpty()) {
                    onGranted()
                } else {
                    toast("未获得存储权限，无法下载视频")
                }
            }
    }

    /**
     * 下载视频到文件
     */
    private fun downloadVideoToFile() {
        if (videoPath.isNullOrEmpty()) return
        // Network and file work run on the IO dispatcher in lifecycleScope, so they stop if the
        // activity is destroyed; each toast switches back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // An empty or missing title falls back to video_ followed by the current time in
                // milliseconds.
                val baseName = (videoTitle?.takeIf { it.isNotEmpty() } ?: "video_${System.currentTimeMillis()}")
                // Characters other than ASCII letters, digits, CJK ideographs, dot, underscore and
                // hyphen become underscores, and the name is cut to 100 characters. For example,
                // "My trip!" becomes "My_trip_.mp4".
                val safeName = sanitizeFileName(baseName) + ".mp4"
                val tempFile = createTempVideoFile(safeName)
                val downloadSuccess = downloadVideoFromUrl(videoPath!!, tempFile)
                if (downloadSuccess) {
                    val saveSuccess = saveVideoToAlbum(tempFile, safeName, "video/mp4")
                    withContext(Dispatchers.Main) {
                        if (saveSuccess) toast("视频已保存到相册") else toast("保存到相册失败")
                    }
                } else {
                    withContext(Dispatchers.Main) { toast("视频下载失败") }
                }
                // The temp file is removed whether the save succeeded or not. Its name comes from
                // the title, so a later download with the same title reuses the same cache path.
                if (tempFile.exists()) tempFile.delete()
            } catch (e: Exception) {
                Timber.e(e, "下载视频失败")
                withContext(Dispatchers.Main) { toast("下载视频失败: ${e.message}") }
            }
        }
    }

    /**
     * 创建临时视频文件
     */
    private fun createTempVideoFile(fileName: String): File = File(externalCacheDir ?: cacheDir, "temp_$fileName")

    /**
     * 从URL下载视频
     */
    private fun downloadVideoFromUrl(urlString: String, targetFile: File): Boolean {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection()
            // Both timeouts are in milliseconds: 10 s to connect and 30 s between reads.
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.getInputStream().use { inputStream ->
                FileOutputStream(targetFile).use { outputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            // A zero-byte response counts as failure, so an empty file is never handed to the
            // gallery.
            targetFile.exists() && targetFile.length() > 0
        } catch (e: Exception) {
            Timber.e(e, "下载视频文件失败")
            false
        }
    }

    /**
     * 保存视频到系统相册
     */
    private fun saveVideoToAlbum(sourceFile: File, displayName: String, mimeType: String): Boolean {
        // The branch must match ensureStoragePermission, which requests permission only for the
        // legacy path below Android 10.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveVideoUsingMediaStore(sourceFile, displayName, mimeType)
        } else {
            saveVideoUsingLegacyMethod(sourceFile, displayName, mimeType)
        }
    }

    /**
     * 使用MediaStore保存视频（Android 10+）
     */
    private fun saveVideoUsingMediaStore(sourceFile: File, displayName: String, mimeType: String): Boolean {
        return try {
            val contentValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, mimeType)
                // RELATIVE_PATH places the file in a named subfolder under the shared Movies
                // directory.
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/彩虹旅行")
                // IS_PENDING = 1 hides the entry from other apps while it is being written; it is
                // reset to 0 after the copy.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            // If the resolver cannot create the row, the method returns false and nothing is
            // written.
            val videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: return false
            val success = writeFileToUri(sourceFile, videoUri)
            contentValues.clear()
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
            contentResolver.update(videoUri, contentValues, null, null)
            // The pending flag is cleared first, and the row is then removed if the copy failed,
            // so no half-written video stays in the gallery.
            if (!success) contentResolver.delete(videoUri, null, null)
            success
        } catch (e: Exception) {
            Timber.e(e, "使用MediaStore保存视频失败")
            false
        }
    }

    /**
     * 使用传统方式保存视频（Android 9-）
     */
    private fun saveVideoUsingLegacyMethod(sourceFile: File, displayName: String, mimeType: String): Boolean {
        return try {
            val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            val appMoviesDir = File(moviesDir, "彩虹旅行")
            // The result of mkdirs is not checked; if the folder still does not exist, copyTo
            // throws and the catch returns false.
            if (!appMoviesDir.exists()) appMoviesDir.mkdirs()
            val targetFile = File(appMoviesDir, displayName)
            // With overwrite = false, an existing file of the same name makes copyTo throw. On
            // this path, saving the same title twice therefore reports failure.
            sourceFile.copyTo(targetFile, overwrite = false)
            // The scan adds the copied file to the media index so the gallery can list it; no
            // completion callback is passed.
            MediaScannerConnection.scanFile(this, arrayOf(targetFile.absolutePath), arrayOf(mimeType), null)
            true
        } catch (e: Exception) {
            Timber.e(e, "使用传统方式保存视频失败")
            false
        }
    }

    /**
     * 写文件到MediaStore的URI
     */
    private fun writeFileToUri(sourceFile: File, uri: Uri): Boolean {
        return try {
            // The output stream and the source stream are both closed by use, even when a write
            // throws.
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                FileInputStream(sourceFile).use { inputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "写入文件到URI失败")
            false
        }
    }

    /**
     * 清理文件名
     */
    private fun sanitizeFileName(name: String): String = name.replace("[^a-zA-Z0-9\\u4e00-\\u9fa5._-]".toRegex(), "_").take(100)
    
    /**
     * 开始播放视频
     */
    private fun startVideoPlayback() {
        // Any exception while configuring or starting the player shows a toast and closes the
        // page.
        try {
            // 设置视频标题
            playerView?.setVideoTitle(videoTitle ?: "视频播放")
            // 设置视频源
            playerView?.setVideoSource(videoPath ?: "")
            
            // 启用手势控制
            playerView?.setGestureEnabled(true)
            // 开始播放
            playerView?.start()
            
        } catch (e: Exception) {
            Timber.e(e, "启动视频播放失败")
            toast("视频播放失败: ${e.message}")
            finish()
        }
    }

    override fun onClickBack(view: PlayerView) {
        // The player's back icon goes through the same back handling as the system back key.
        onBackPressed()
    }

    override fun onClickLock(view: PlayerView) {
        super.onClickLock(view)
    }

    override fun onClickPlay(view: PlayerView) {
        super.onClickPlay(view)
    }

    override fun onPlayStart(view: PlayerView) {
        Timber.d("视频开始播放")
    }

    override fun onPlayProgress(view: PlayerView) {
    }

    override fun onPlayEnd(view: PlayerView) {
        Timber.d("视频播放结束")
    }

    /**
     * Logs both error codes and shows a toast.
     */
    override fun onPlayError(view: PlayerView, what: Int, extra: Int): Boolean {
        Timber.e("视频播放错误: what=$what, extra=$extra")
        toast("视频播放出错")
        return true
    }

    /**
     * 创建状态栏配置
     * 全屏播放时隐藏状态栏和导航栏
     */
    override fun createStatusBarConfig(): ImmersionBar {
        // Builds on the base bar configuration and adds hiding of the bars.
        return super.createStatusBarConfig()
            .hideBar(BarHide.FLAG_HIDE_BAR)
    }

    /**
     * The player is released after the base class has finished its own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放播放器资源
        playerView?.onDestroy()
    }
}
