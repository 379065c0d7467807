package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.UpdateActivityApi
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityDetailRequestItem
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.cybeto.caihonglvxing.ui.activity.common.VideoSelectActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.cybeto.caihonglvxing.ui.adapter.activity.EditDetailAdapter
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class EditActivityDetailActivity : AppActivity() {

    /**
     * Extra keys shared by start and initData; RESULT_KEY_DETAILS is public so the caller can read
     * the result in its activity-result handling.
     */
    companion object {
        private const val INTENT_KEY_ACTIVITY_ID = "activity_id"
        private const val INTENT_KEY_DETAILS = "details"
        const val RESULT_KEY_DETAILS = "result_details"

        fun start(
            context: Activity,
            requestCode: Int,
            details: List<ActivityDetailItemBean> = emptyList(),
            activityId: Int? = null
        ) {
            val intent = Intent(context, EditActivityDetailActivity::class.java)
            // The list goes through the Intent as a JSON string, and initData parses it back with
            // the same Gson setup; an empty default becomes "[]".
            intent.putExtra(INTENT_KEY_DETAILS, Gson().toJson(details))
            // The id extra is only put when an id is given, so initData sees no id and takes the
            // local-only save path.
            activityId?.let { intent.putExtra(INTENT_KEY_ACTIVITY_ID, it) }
            context.startActivityForResult(intent, requestCode)
        }
    }

    private val rvDetails by lazy { findViewById<RecyclerView>(R.id.rv_details) }
    private val btnAddText by lazy { findViewById<Button>(R.id.btn_add_text) }
    private val btnAddImage by lazy { findViewById<Button>(R.id.btn_add_image) }
    private val btnAddVideo by lazy { findViewById<Button>(R.id.btn_add_video) }
    /**
     * Single source of truth for the edited blocks: the add, delete and save actions all read or
     * mutate this adapter's list.
     */
    internal val adapter = EditDetailAdapter()
    private var activityId: Int? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_activity_detail
    }

    override fun initView() {
        setOnClickListener(R.id.btn_add_text, R.id.btn_add_image, R.id.btn_add_video, R.id.btn_save)

        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar?) {
                finish()
            }

            override fun onTitleClick(titleBar: TitleBar?) {
            }
        })

        rvDetails?.layoutManager = LinearLayoutManager(this)
        rvDetails?.adapter = adapter

        // Deleting only removes the row from the adapter; no uploaded or cached file is touched
        // here.
        adapter.onDeleteClick = { position ->
            adapter.removeItem(position)
        }

        // Only video blocks react to a tap. The labeled lambda lets a block with neither video_url
        // nor video return early without opening the player.
        adapter.onItemClick = setOnItemClick@{ _, item ->
            if (item.type == 2) {
                // video_url wins over video when both are set, the same preference saveAndFinish
                // and hasTempContentUri use.
                val videoUrl = item.video_url ?: item.video
                if (videoUrl.isNullOrEmpty()) return@setOnItemClick
                VideoPlayerActivity.start(this, videoUrl, false, "活动视频")
            }
        }
    }

    override fun initData() {
        // A zero id is treated the same as no id, so saving never tries to update activity 0.
        activityId = getInt(INTENT_KEY_ACTIVITY_ID).takeIf { it != 0 }
        val json = getString(INTENT_KEY_DETAILS) ?: "[]"
        // If the JSON can't be parsed, the exception is only printed and the adapter stays empty
        // instead of the screen crashing.
        try {
            val type = object : TypeToken<List<ActivityDetailItemBean>>() {}.type
            val items: List<ActivityDetailItemBean> = Gson().fromJson(json, type)
            adapter.setData(items)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_add_text -> adapter.addTextItem()
            R.id.btn_add_image -> selectImage()
            R.id.btn_add_video -> selectVideo()
            R.id.btn_save -> saveAndFinish()
        }
    }

    private fun selectImage() {
        ImageSelectActivity.start(this, 9, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: List<String>) {
                // An empty selection adds nothing; otherwise every returned path becomes its own
                // image block.
                if (data.isEmpty()) return
                addLocalImages(data)
            }
        })
    }

    private fun selectVideo() {
        VideoSelectActivity.start(this, object : VideoSelectActivity.OnVideoSelectListener {
            override fun onSelected(data: List<String>) {
                if (data.isEmpty()) return
                // Only the first selected video is used, even if the picker returns more than one.
                addLocalVideo(data[0])
            }
        })
    }

    private fun addLocalImages(paths: List<String>) {
        // Image headers are read on the IO dispatcher, and the adapter is changed only after
        // switching back to Main. Blocks are appended in the order the picker returned them.
        lifecycleScope.launch(Dispatchers.IO) {

            val beans = paths.map {
                val (w, h) = readImageSize(it)
                // The picked path is stored in both image and image_url, so either field satisfies
                // the checks in saveAndFinish and the upload code.
                ActivityDetailItemBean(
                    type = 1,
                    image = it,
                    image_url = it,
                    image_width = w,
                    image_height = h,
                )
            }

            withContext(Dispatchers.Main) {
                for (bean in beans) {
                    adapter.addItem(bean)
                }
            }
        }
    }

    private fun addLocalVideo(path: String) {
        showLoadingDialog("处理中...")
        lifecycleScope.launch(Dispatchers.IO) {

            // 在后台线程进行耗时操作
            val coverFile = createVideoCoverFile(path)
            // With no cover file the size is unknown, so both dimensions stay null rather than
            // zero.
            val (w, h) = if (coverFile != null) {
                readImageSize(coverFile.absolutePath)
            } else {
                Pair(null, null)
            }

            // 准备UI更新所需的数据
            val bean = ActivityDetailItemBean(
                type = 2,
                video = path,
                video_url = path,
                cover_url = coverFile?.absolutePath ?: "",
                video_cover = coverFile?.absolutePath ?: "",
                image_width = w,
                image_height = h,
            )

            // 切换到主线程更新UI
            withContext(Dispatchers.Main) {
                hideLoadingDialog()
                adapter.addItem(bean)
            }
        }
    }

    /** 读取图片尺寸 */
    internal fun readImageSize(pathOrUri: String): Pair<Int?, Int?> {
        return try {
            // With inJustDecodeBounds set, BitmapFactory fills only outWidth/outHeight and
            // allocates no pixels, so the decode results below are ignored on purpose.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            when {
                pathOrUri.startsWith("content://") -> {
                    contentResolver.openInputStream(Uri.parse(pathOrUri))?.use { input ->
                        BitmapFactory.decodeStream(input, null, options)
                    }
                }
                pathOrUri.startsWith("file://") -> {
                    val filePath = Uri.parse(pathOrUri).path
                    BitmapFactory.decodeFile(filePath, options)
                }
                else -> {
                    BitmapFactory.decodeFile(pathOrUri, options)
                }
            }
            // A failed decode leaves the out size non-positive, which maps to null; for example, a
            // 1080×1920 image gives Pair(1080, 1920), and an unreadable file gives Pair(null,
            // null).
            val width = options.outWidth.takeIf { it > 0 }
            val height = options.outHeight.takeIf { it > 0 }
            Pair(width, height)
        } catch (_: Exception) {
            Pair(null, null)
        }
    }

    /** 截取视频首帧并保存为应用缓存目录中的图片文件 */
    private fun createVideoCoverFile(videoPathOrUri: String): File? {
        // The outer try turns any setDataSource, frame or save error into null; the inner finally
        // releases the retriever on every path, including the early return when no frame is found.
        return try {
            val retriever = MediaMetadataRetriever()
            try {
                if (videoPathOrUri.startsWith("content://")) {
                    retriever.setDataSource(this, Uri.parse(videoPathOrUri))
                } else if (videoPathOrUri.startsWith("file://")) {
                    retriever.setDataSource(Uri.parse(videoPathOrUri).path)
                } else {
                    retriever.setDataSource(videoPathOrUri)
                }
                // OPTION_CLOSEST_SYNC at time 0 asks for the sync frame nearest the start, which
                // is the frame used as the cover.
                val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
                saveBitmapToCache(bitmap)
            } finally {
                retriever.release()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun saveBitmapToCache(bitmap: android.graphics.Bitmap): File? {
        return try {
            // The timestamp keeps names unique between picks. The activity_video_cover_ prefix is
            // what lets uploadVideoBean delete these files after their cover is uploaded.
            val file = File(cacheDir, "activity_video_cover_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { fos ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos)
            }
            file
        } catch (_: Exception) {
            null
        }
    }

    private fun saveAndFinish() {
        // Blocks with nothing to show are dropped before any path runs: text needs non-empty
        // content, images need image_url or image, and videos need video_url or video; an unknown
        // type is always dropped.
        val validDetails = adapter.getData().filter { item ->
            when (item.type) {
                0 -> !item.content.isNullOrEmpty()
                1 -> !(item.image_url ?: item.image).isNullOrEmpty()
                2 -> !(item.video_url ?: item.video).isNullOrEmpty()
                else -> false
            }
        }

        val activityId = this.activityId
        // Edit mode: the server is updated before returning. The result holds the uploaded beans
        // with remote URLs, not the request items.
        if (activityId != null) {
            showLoadingDialog("正在上传...")
            lifecycleScope.launch {
                // Any thrown exception, such as an unreadable media source or a failed upload,
                // ends here and leaves the screen open. An HTTP failure is reported through
                // onHttpFail instead, and there the screen also stays open.
                try {
                    val uploadedDetails = uploadDetailsIfNeeded(validDetails)
                    val requestDetails = buildDetailRequestItems(uploadedDetails)
                    EasyHttp.post(this@EditActivityDetailActivity)
                        .api(
                            UpdateActivityApi().apply {
                                setId(activityId)
                                setDetails(requestDetails)
                                build()
                            }
                        )
                        .request(object : OnHttpListener<Any> {
                            override fun onHttpSuccess(data: Any) {
                                hideLoadingDialog()
                                val result = Intent().apply {
                                    putExtra(RESULT_KEY_DETAILS, Gson().toJson(uploadedDetails))
                                }
                                setResult(RESULT_OK, result)
                                finish()
                            }

                            override fun onHttpFail(throwable: Throwable) {
                                hideLoadingDialog()
                                toast("上传失败: ${throwable.message}")
                            }
                        })
                } catch (e: Exception) {
                    hideLoadingDialog()
                    toast("上传失败: ${e.message}")
                }
            }
            return
        }

        if (validDetails.any(::hasTempContentUri)) {
            showLoadingDialog("处理中...")
            lifecycleScope.launch {
                try {
                    // persistLocalMedia does blocking file copies, so it must run on IO; its
                    // IllegalStateException messages are shown to the user as is.
                    val persistedDetails = withContext(Dispatchers.IO) {
                        persistLocalMedia(validDetails)
                    }
                    hideLoadingDialog()
                    val result = Intent().apply {
                        putExtra(RESULT_KEY_DETAILS, Gson().toJson(persistedDetails))
                    }
                    setResult(RESULT_OK, result)
                    finish()
                } catch (e: Exception) {
                    hideLoadingDialog()
                    toast(e.message ?: "处理失败，请重试")
                }
            }
            return
        }

        val result = Intent().apply {
            putExtra(RESULT_KEY_DETAILS, Gson().toJson(validDetails))
        }
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Maps beans to API items and drops blocks that end up empty. Text is trimmed first, so
     * content "  hi " is sent as "hi" and "   " is dropped. Unlike the checks elsewhere, image and
     * video prefer image and video over the _url fields here, and the cover falls back to
     * cover_url.
     */
    private fun buildDetailRequestItems(details: List<ActivityDetailItemBean>): List<ActivityDetailRequestItem> {
        return details.fold(mutableListOf()) { acc, bean ->
            val item = when (bean.type) {
                0 -> {
                    val content = bean.content?.trim().orEmpty()
                    if (content.isNotEmpty()) {
                        ActivityDetailRequestItem(type = 0, title = bean.title ?: "", content = content)
                    } else null
                }
                1 -> {
                    val image = bean.image ?: bean.image_url
                    if (!image.isNullOrEmpty()) {
                        ActivityDetailRequestItem(
                            type = 1, title = bean.title ?: "",
                            caption = bean.caption ?: "",
                            image = image,
                            image_width = bean.image_width,
                            image_height = bean.image_height,
                        )
                    } else null
                }
                2 -> {
                    val video = bean.video ?: bean.video_url
                    if (!video.isNullOrEmpty()) {
                        ActivityDetailRequestItem(
                            type = 2, title = bean.title ?: "",
                            caption = bean.caption ?: "",
                            video = video,
                            video_cover = bean.video_cover ?: bean.cover_url,
                            image_width = bean.image_width,
                            image_height = bean.image_height,
                        )
                    } else null
                }
                else -> null
            }
            // fold threads the same mutable list through every step; a null item simply adds
            // nothing.
            item?.let { acc.add(it) }
            acc
        }
    }

    private fun hasTempContentUri(bean: ActivityDetailItemBean): Boolean {
        return when (bean.type) {
            1 -> {
                val path = bean.image_url ?: bean.image
                !path.isNullOrEmpty() && path.startsWith("content://")
            }
            2 -> {
                val video = bean.video_url ?: bean.video
                val cover = bean.cover_url ?: bean.video_cover
                (video?.startsWith("content://") == true) ||
                    (cover?.startsWith("content://") == true)
            }
            else -> false
        }
    }

    /**
     * 将选择器返回的 content:// URI 转换为本地文件；仅在需要延迟提交的路径调用。
     * 调用方须在 IO 线程执行。
     */
    internal fun persistLocalMedia(details: List<ActivityDetailItemBean>): List<ActivityDetailItemBean> {
        // Returns new beans built with copy and leaves the adapter's items as they are. The first
        // unreadable URI throws and aborts the whole list, so the result is never partly
        // converted.
        return details.map { bean ->
            when (bean.type) {
                1 -> {
                    val path = bean.image_url ?: bean.image
                    if (!path.isNullOrEmpty() && path.startsWith("content://")) {
                        val cached = AppUtils.uriToFile(this, Uri.parse(path))
                        if (cached == null) {
                            throw IllegalStateException("无法读取选中的图片，请重新选择")
                        }
                        val cachedPath = cached.absolutePath
                        bean.copy(image = cachedPath, image_url = cachedPath)
                    } else {
                        bean
                    }
                }
                2 -> {
                    // The video and the cover are checked on their own, so a bean may have only
                    // one of them replaced.
                    var updated = bean
                    val video = bean.video_url ?: bean.video
                    if (!video.isNullOrEmpty() && video.startsWith("content://")) {
                        val cached = AppUtils.uriToFile(this, Uri.parse(video))
                        if (cached == null) {
                            throw IllegalStateException("无法读取选中的视频，请重新选择")
                        }
                        val cachedPath = cached.absolutePath
                        updated = updated.copy(video = cachedPath, video_url = cachedPath)
                    }
                    val cover = bean.cover_url ?: bean.video_cover
                    if (!cover.isNullOrEmpty() && cover.startsWith("content://")) {
                        val cached = AppUtils.uriToFile(this, Uri.parse(cover))
                        if (cached == null) {
                            throw IllegalStateException("无法读取选中的封面，请重新选择")
                        }
                        val cachedPath = cached.absolutePath
                        updated = updated.copy(cover_url = cachedPath, video_cover = cachedPath)
                    }
                    updated
                }
                else -> bean
            }
        }
    }

    /**
     * Only http and https prefixes count as already uploaded; any other value is treated as local
     * and will be uploaded.
     */
    private fun isRemoteUrl(value: String): Boolean {
        return value.startsWith("http://") || value.startsWith("https://")
    }

    /** 判断文件是否为缓存目录下以 upload_ 开头的临时上传文件 */
    private fun isUploadTempCacheFile(file: File): Boolean {
        // Adding the separator makes the prefix check require the file to be inside cacheDir, not
        // in a sibling directory whose name merely starts the same way.
        val cacheRoot = cacheDir.absolutePath + File.separator
        return file.name.startsWith("upload_") && file.absolutePath.startsWith(cacheRoot)
    }

    /** 返回文件与「是否为应在上传后删除的临时缓存」 */
    private fun resolveToFile(pathOrUri: String): Pair<File, Boolean> {
        return when {
            pathOrUri.startsWith("content://") -> {
                val uri = Uri.parse(pathOrUri)
                val cached = AppUtils.uriToFile(this, uri)
                    ?: throw IllegalStateException(
                        if (pathOrUri.startsWith("content://media/picker/")) {
                            "选中的媒体已失效，请重新选择"
                        } else {
                            "无法读取选中的媒体文件"
                        }
                    )
                cached to true
            }
            pathOrUri.startsWith("file://") -> {
                val f = File(Uri.parse(pathOrUri).path ?: throw IllegalStateException("无法读取选中的媒体文件"))
                f to isUploadTempCacheFile(f)
            }
            else -> {
                val f = File(pathOrUri)
                f to isUploadTempCacheFile(f)
            }
        }
    }

    /**
     * map runs inside the coroutine, so the items are uploaded one after another in list order,
     * and the first failure throws out of the whole call.
     */
    private suspend fun uploadDetailsIfNeeded(
        details: List<ActivityDetailItemBean>
    ): List<ActivityDetailItemBean> {
        return details.map { bean ->
            when (bean.type) {
                1 -> uploadImageBean(bean)
                2 -> uploadVideoBean(bean)
                else -> bean
            }
        }
    }

    private suspend fun uploadImageBean(bean: ActivityDetailItemBean): ActivityDetailItemBean {
        val source = bean.image_url ?: bean.image
        // Blocks already holding a remote URL are passed through, so saving again after an earlier
        // upload doesn't upload again.
        if (source.isNullOrEmpty() || isRemoteUrl(source)) return bean

        val (file, isTemp) = withContext(Dispatchers.IO) { resolveToFile(source) }
        val uploadedUrl = uploadImageSuspend(file)
        if (isTemp) runCatching { file.delete() }
        return bean.copy(image = uploadedUrl, image_url = uploadedUrl)
    }

    private suspend fun uploadVideoBean(bean: ActivityDetailItemBean): ActivityDetailItemBean {
        val videoSource = bean.video_url ?: bean.video
        // If the video is already remote, the bean is returned as is, local cover included.
        if (videoSource.isNullOrEmpty() || isRemoteUrl(videoSource)) return bean

        val coverSource = bean.cover_url ?: bean.video_cover
        // The cover is resolved first: a remote cover is kept, a local cover is uploaded and then
        // deleted if it is a temporary copy or a cover made by addLocalVideo, and a missing cover
        // is generated from the video, uploaded and always deleted. If generation fails, the cover
        // becomes "".
        val uploadedCover = when {
            !coverSource.isNullOrEmpty() && isRemoteUrl(coverSource) -> coverSource
            !coverSource.isNullOrEmpty() -> {
                val (coverFile, coverIsTemp) = withContext(Dispatchers.IO) { resolveToFile(coverSource) }
                val url = uploadImageSuspend(coverFile)
                if (coverIsTemp || coverFile.name.startsWith("activity_video_cover_")) {
                    runCatching { coverFile.delete() }
                }
                url
            }
            else -> {
                val generated = withContext(Dispatchers.IO) { createVideoCoverFile(videoSource) }
                if (generated == null) {
                    ""
                } else {
                    val url = uploadImageSuspend(generated)
                    runCatching { generated.delete() }
                    url
                }
            }
        }

        // The video is uploaded only after the cover succeeds, so a cover failure stops the save
        // before any video upload starts.
        val (videoFile, videoIsTemp) = withContext(Dispatchers.IO) { resolveToFile(videoSource) }
        val uploadedVideo = uploadVideoSuspend(videoFile)
        if (videoIsTemp) runCatching { videoFile.delete() }
        return bean.copy(
            cover_url = uploadedCover,
            video_cover = uploadedCover,
            video = uploadedVideo,
            video_url = uploadedVideo,
        )
    }

    private suspend fun uploadImageSuspend(file: File): String {
        // Turns the callback upload into a suspend call. The isActive checks skip resuming once
        // the coroutine has been cancelled, and any failure comes back as an Exception wrapping
        // the error value.
        return suspendCancellableCoroutine { continuation ->
            QiniuUploadManager.uploadImage(
                this, file, "activity",
                successListener = { url -> if (continuation.isActive) continuation.resume(url) },
                failureListener = { error -> if (continuation.isActive) continuation.resumeWithException(Exception(error)) }
            )
        }
    }

    private suspend fun uploadVideoSuspend(file: File): String {
        // Same bridge as uploadImageSuspend, but through the video upload call; the returned URL
        // fills both video fields in uploadVideoBean.
        return suspendCancellableCoroutine { continuation ->
            QiniuUploadManager.uploadVideo(
                this, file, "activity",
                successListener = { url -> if (continuation.isActive) continuation.resume(url) },
                failureListener = { error -> if (continuation.isActive) continuation.resumeWithException(Exception(error)) }
            )
        }
    }
}
