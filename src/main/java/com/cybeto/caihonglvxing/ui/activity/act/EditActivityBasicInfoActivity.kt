/*
 * Lets the user edit an activity's title, intro, participant counts and cover image, then returns
 * the edited values to the calling screen as an activity result. A caller opens it through start,
 * which packs the current values into extras. initData reads those extras back into the fields,
 * and onClick routes cover picking, cover removal and saving. When an activity id was passed,
 * saving uploads a local cover if there is one, posts the changes with UpdateActivityApi and sets
 * RESULT_OK only after the request succeeds; without an id nothing is sent and the values are
 * returned directly. The coverUrl field may hold a remote URL, a content URI, a file URI or a
 * plain path, and its prefix decides how each branch handles it.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.UpdateActivityApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditActivityBasicInfoActivity : AppActivity() {

    /**
     * The input keys are private and only read back inside this screen, while the RESULT_KEY_
     * constants are public so the caller can read the returned Intent.
     */
    companion object {
        private const val INTENT_KEY_TITLE = "title"
        private const val INTENT_KEY_INTRO = "intro"
        private const val INTENT_KEY_COVER_URL = "cover_url"
        private const val INTENT_KEY_PARTICIPANT_COUNT = "participant_count"
        private const val INTENT_KEY_MIN_PARTICIPANT_COUNT = "min_participant_count"
        private const val INTENT_KEY_ACTIVITY_ID = "activity_id"

        const val RESULT_KEY_TITLE = "result_title"
        const val RESULT_KEY_INTRO = "result_intro"
        const val RESULT_KEY_COVER_URL = "result_cover_url"
        const val RESULT_KEY_PARTICIPANT_COUNT = "result_participant_count"
        const val RESULT_KEY_MIN_PARTICIPANT_COUNT = "result_min_participant_count"

        /**
         * The defaults describe an empty activity. participantCount travels as a String while
         * minParticipantCount travels as an Int, which is why initData reads them with getString
         * and getInt. The id extra is only added when non-null, so if it is absent it reads back
         * as 0 in initData. The result reaches the caller under requestCode.
         */
        fun start(
            context: Activity,
            requestCode: Int,
            title: String = "",
            intro: String = "",
            coverUrl: String = "",
            participantCount: String = "0",
            minParticipantCount: Int = 0,
            activityId: Int? = null
        ) {
            val intent = Intent(context, EditActivityBasicInfoActivity::class.java)
            intent.putExtra(INTENT_KEY_TITLE, title)
            intent.putExtra(INTENT_KEY_INTRO, intro)
            intent.putExtra(INTENT_KEY_COVER_URL, coverUrl)
            intent.putExtra(INTENT_KEY_PARTICIPANT_COUNT, participantCount)
            intent.putExtra(INTENT_KEY_MIN_PARTICIPANT_COUNT, minParticipantCount)
            if (activityId != null) {
                intent.putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
            }
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Null means local-only editing with no server request; it is set once in initData.
     */
    private var activityId: Int? = null
    private val etTitle: EditText? by lazy { findViewById(R.id.et_title) }
    private val etIntro: EditText? by lazy { findViewById(R.id.et_intro) }
    private val etParticipantCount: EditText? by lazy { findViewById(R.id.et_participant_count) }
    private val etMinParticipantCount: EditText? by lazy { findViewById(R.id.et_min_participant_count) }
    private val ivCover: ImageView? by lazy { findViewById(R.id.iv_cover) }
    private val llAddCover: LinearLayout? by lazy { findViewById(R.id.ll_add_cover) }
    private val ivDeleteCover: ImageView? by lazy { findViewById(R.id.iv_delete_cover) }

    /**
     * An empty string means no cover. The value is either the URL passed in, a path from the image
     * picker or a URI, and saveAndFinish chooses its path by the prefix.
     */
    private var coverUrl: String = ""

    override fun getLayoutId(): Int = R.layout.activity_edit_activity_basic

    override fun initView() {
        // onClick only handles views registered here, so a new clickable view must be added to
        // this list too.
        setOnClickListener(R.id.ll_add_cover, R.id.iv_cover, R.id.iv_delete_cover, R.id.btn_save)
        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar?) {
                finish()
            }
        })
    }

    override fun initData() {
        // getInt yields 0 when the extra is missing, so 0 is mapped to null and the screen runs in
        // local-only mode.
        activityId = getInt(INTENT_KEY_ACTIVITY_ID).takeIf { it != 0 }
        val title = getString(INTENT_KEY_TITLE) ?: ""
        val intro = getString(INTENT_KEY_INTRO) ?: ""
        val coverUrlIntent = getString(INTENT_KEY_COVER_URL) ?: ""
        coverUrl = coverUrlIntent
        val participantCount = getString(INTENT_KEY_PARTICIPANT_COUNT)
        val minParticipantCount = getInt(INTENT_KEY_MIN_PARTICIPANT_COUNT)

        etTitle?.setText(title)
        etIntro?.setText(intro)
        // A count of 0 or less leaves the field empty; for example, the default "0" from start
        // shows no text at all.
        if (participantCount!!.toInt() > 0) {
            etParticipantCount?.setText(participantCount)
        }
        if (minParticipantCount > 0) {
            etMinParticipantCount?.setText(minParticipantCount.toString())
        }
        updateCoverUI()
    }

    /**
     * Switches between the add placeholder and the loaded cover with its delete button. Call it
     * after every change to coverUrl so that the views match the field.
     */
    private fun updateCoverUI() {
        if (coverUrl.isNotEmpty()) {
            llAddCover?.visibility = View.GONE
            ivCover?.visibility = View.VISIBLE
            ivDeleteCover?.visibility = View.VISIBLE
            GlideApp.with(this).load(coverUrl).into(ivCover!!)
        } else {
            llAddCover?.visibility = View.VISIBLE
            ivCover?.visibility = View.GONE
            ivDeleteCover?.visibility = View.GONE
        }
    }

    private fun selectCover() {
        ImageSelectActivity.start(this, 1, object : ImageSelectActivity.OnImageSelectListener {
            override fun onCancel() {
                super.onCancel()
            }

            // Only the first selected path is kept, and an empty list leaves the existing cover
            // untouched.
            override fun onSelected(selectedPaths: List<String>) {
                if (selectedPaths.isNotEmpty()) {
                    coverUrl = selectedPaths[0]
                    updateCoverUI()
                }
            }
        })
    }

    /**
     * Checks run in a fixed order (title, participant count, intro, cover) and stop at the first
     * failure with a toast. A participant count that is blank or not a number becomes 0 and is
     * rejected; for example, "abc" gives null from toIntOrNull, then 0, so the save fails. The
     * minimum count is not checked, so blank or invalid text is saved as 0.
     */
    private fun saveAndFinish() {
        val title = etTitle?.text?.toString()?.trim() ?: ""
        val intro = etIntro?.text?.toString()?.trim() ?: ""
        val participantCountStr = etParticipantCount?.text?.toString()?.trim() ?: ""
        val minParticipantCountStr = etMinParticipantCount?.text?.toString()?.trim() ?: ""
        if (title.isEmpty()) {
            toast("请输入活动标题")
            return
        }
        val participantCount = participantCountStr.toIntOrNull() ?: 0
        if (participantCount <= 0) {
            toast("请输入参团人数")
            return
        }
        val minParticipantCount = minParticipantCountStr.toIntOrNull() ?: 0
        if (intro.isEmpty()) {
            toast("请输入活动简介")
            return
        }
        if (coverUrl.isEmpty()) {
            toast("请上传活动封面")
            return
        }
        // The field is copied into a local val so that the null check smart-casts it for the
        // lambdas below.
        val actId = activityId

        if (actId != null) {
            // A remote URL needs no upload and goes straight to the update request.
            if (isRemoteUrl(coverUrl)) {
                showLoadingDialog("保存中...")
                updateBasicInfo(actId, title, intro, participantCount.toString(), minParticipantCount, coverUrl)
            } else {
                showLoadingDialog("上传中...")
                val pathOrUri = coverUrl
                // Only the file resolved from a content URI is marked for deletion after upload.
                // Files named by a plain path or a file URI are kept.
                val needDelete = pathOrUri.startsWith("content://")
                // The file is resolved on the IO dispatcher, then the work switches back to Main
                // because the upload path shows dialogs and toasts.
                lifecycleScope.launch(Dispatchers.IO) {
                    val file = resolveToFile(pathOrUri)
                    withContext(Dispatchers.Main) {
                        if (file != null && file.exists()) {
                            uploadCoverAndUpdate(actId, title, intro, participantCount, minParticipantCount, file, needDelete)
                        } else {
                            hideLoadingDialog()
                            toast("无法加载选中的图片")
                        }
                    }
                }
            }
            // Server mode ends here; the result is set later in the success callback of
            // updateBasicInfo.
            return
        }

        // In local mode a content URI is turned into a file path before returning, so the caller
        // receives a path instead of a URI.
        val coverRef = coverUrl
        if (coverRef.startsWith("content://")) {
            showLoadingDialog("处理中...")
            lifecycleScope.launch {
                val path = withContext(Dispatchers.IO) {
                    val uri = Uri.parse(coverRef)
                    AppUtils.uriToFile(this@EditActivityBasicInfoActivity, uri)?.absolutePath
                }
                // The dialog is hidden before the null check so it closes on both outcomes.
                hideLoadingDialog()
                if (path.isNullOrEmpty()) {
                    toast("无法加载选中的图片，请重新选择")
                    return@launch
                }
                coverUrl = path
                setResult(RESULT_OK, Intent().apply {
                    putExtra(RESULT_KEY_TITLE, title)
                    putExtra(RESULT_KEY_INTRO, intro)
                    putExtra(RESULT_KEY_COVER_URL, coverUrl)
                    putExtra(RESULT_KEY_PARTICIPANT_COUNT, participantCount)
                    putExtra(RESULT_KEY_MIN_PARTICIPANT_COUNT, minParticipantCount)
                })
                finish()
            }
            return
        }
        // Any other cover reference is returned unchanged, with no network work.
        setResult(RESULT_OK, Intent().apply {
            putExtra(RESULT_KEY_TITLE, title)
            putExtra(RESULT_KEY_INTRO, intro)
            putExtra(RESULT_KEY_COVER_URL, coverRef)
            putExtra(RESULT_KEY_PARTICIPANT_COUNT, participantCount)
            putExtra(RESULT_KEY_MIN_PARTICIPANT_COUNT, minParticipantCount)
        })
        finish()
    }

    /**
     * Only http and https count as remote, so a file URI or a bare path goes through the upload
     * branch.
     */
    private fun isRemoteUrl(value: String): Boolean = value.startsWith("http://") || value.startsWith("https://")

    /**
     * Turns the three accepted forms into a File: content URIs through AppUtils.uriToFile, file
     * URIs by their path part (null if the URI has no path), and anything else as a plain path. A
     * File object is created even for a path that does not exist, which is why the caller checks
     * exists().
     */
    private fun resolveToFile(pathOrUri: String): File? {
        return when {
            pathOrUri.startsWith("content://") -> AppUtils.uriToFile(this, Uri.parse(pathOrUri))
            pathOrUri.startsWith("file://") -> File(Uri.parse(pathOrUri).path ?: return null)
            else -> File(pathOrUri)
        }
    }

    private fun uploadCoverAndUpdate(
        activityId: Int,
        title: String,
        intro: String,
        participantCount: Int,
        minParticipantCount: Int,
        file: File,
        deleteAfter: Boolean
    ) {
        // Both listeners delete a marked file, so it is removed whether the upload succeeds or
        // fails, and runCatching keeps a failed delete from stopping the flow. On success the
        // returned URL replaces the local cover in the update request. The loading dialog stays
        // open until updateBasicInfo finishes.
        QiniuUploadManager.uploadImage(
            context = this,
            file = file,
            folderName = "activity",
            successListener = { url ->
                if (deleteAfter) runCatching { file.delete() }
                updateBasicInfo(activityId, title, intro, participantCount.toString(), minParticipantCount, url)
            },
            failureListener = { e ->
                if (deleteAfter) runCatching { file.delete() }
                hideLoadingDialog()
                toast("上传失败: ${e.message}")
            }
        )
    }

    /**
     * participantCount arrives as a String to match the API setter. It is turned back into an Int
     * for the result, so both save modes return the same extra types.
     */
    private fun updateBasicInfo(
        activityId: Int,
        title: String,
        intro: String,
        participantCount: String,
        minParticipantCount: Int,
        coverUrl: String
    ) {
        EasyHttp.post(this)
            .api(UpdateActivityApi().apply {
                setId(activityId)
                setTitle(title)
                setIntro(intro)
                setCoverUrl(coverUrl)
                setParticipantCount(participantCount)
                setMinParticipantCount(minParticipantCount)
                build()
            })
            .request(object : HttpCallbackProxy<HttpData<Any>>(this@EditActivityBasicInfoActivity) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    // The result carries the values that were sent, including the uploaded cover
                    // URL instead of the local path.
                    setResult(RESULT_OK, Intent().apply {
                        putExtra(RESULT_KEY_TITLE, title)
                        putExtra(RESULT_KEY_INTRO, intro)
                        putExtra(RESULT_KEY_COVER_URL, coverUrl)
                        putExtra(RESULT_KEY_PARTICIPANT_COUNT, participantCount.toInt())
                        putExtra(RESULT_KEY_MIN_PARTICIPANT_COUNT, minParticipantCount)
                    })
                    finish()
                }

                // The dialog is hidden first, then the proxy's default failure handling runs.
                override fun onHttpFail(throwable: Throwable) {
                    hideLoadingDialog()
                    super.onHttpFail(throwable)
                }
            })
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_add_cover, R.id.iv_cover -> selectCover()
            // Removing the cover only clears local state, and saving then fails the cover check
            // until a new image is picked.
            R.id.iv_delete_cover -> {
                coverUrl = ""
                updateCoverUI()
            }
            R.id.btn_save -> saveAndFinish()
        }
    }
}
