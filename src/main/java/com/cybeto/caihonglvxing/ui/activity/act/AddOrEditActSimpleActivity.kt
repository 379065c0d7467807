/*
 * Drives a simplified create-or-edit form for an activity: cover, title, one body text, up to 12
 * images, tags, expense, participant counts, and gathering time and place. The form state is split
 * between activityData and two side fields, activityContent and activityImages, and
 * mergeSimplifiedData folds the side fields into activityData.details before validation, preview,
 * draft saving and submission. In create mode a cached draft under the null key may be restored.
 * In edit mode the detail is loaded by id. Drafts are written whenever the Gson JSON of
 * activityData differs from draftBaselineJson. Submitting validates the form, uploads local images
 * to Qiniu inside a coroutine, then posts a create or update request and clears the draft on
 * success.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.google.gson.Gson
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.CreateActivityApi
import com.cybeto.caihonglvxing.http.api.activity.GetActivityDetailApi
import com.cybeto.caihonglvxing.http.api.activity.UpdateActivityApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityDetailRequestItem
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.cybeto.caihonglvxing.ui.activity.common.LocationPickerActivity
import com.cybeto.caihonglvxing.ui.activity.common.SystemArticleActivity
import com.cybeto.caihonglvxing.ui.adapter.activity.ActivityImageGridAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.lxj.xpopup.XPopup
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * initData reads isEditMode and activityId, which initView sets, and updateUI needs the
 * imageAdapter made in setupImageGrid, so initView has to run before initData.
 */
class AddOrEditActSimpleActivity : AppActivity() {

    companion object {
        private const val TAG = "AddOrEditActSimpleActivity"
        /**
         * Extra carrying the id of the activity to edit, read back in initView, where a value of 0
         * is treated the same as no extra.
         */
        private const val INTENT_KEY_ACTIVITY_ID = "activity_id"
        private const val DEFAULT_ACTIVITY_TYPE = 1

        /**
         * Request codes passed to the child screens; onActivityResult matches the tag, expense and
         * location codes to write results into activityData.
         */
        private const val REQUEST_CODE_TAG = 1002
        private const val REQUEST_CODE_EXPENSE = 1003
        private const val REQUEST_CODE_SCHEDULE = 1005
        private const val REQUEST_CODE_TIME = 1006
        private const val REQUEST_CODE_LOCATION = 1007

        /**
         * Puts no id extra, so initView leaves activityId null and the screen opens in create
         * mode.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, AddOrEditActSimpleActivity::class.java))
        }

        /**
         * An activityId of 0 is indistinguishable from no id in initView, so it opens the create
         * mode rather than an edit.
         */
        fun startForEdit(context: Context, activityId: Int) {
            context.startActivity(
                Intent(context, AddOrEditActSimpleActivity::class.java).apply {
                    putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
                }
            )
        }
    }

    private var isEditMode = false
    /**
     * Null in create mode; it is also the key passed to ActCacheManager, so create drafts live
     * under the null key and edit drafts under each activity's own id.
     */
    internal var activityId: Int? = null

    /**
     * Whole form model, serialized by Gson for drafts and for the change check; a restored draft
     * replaces this object outright.
     */
    internal var activityData = AddOrEditActActivity.ActivityFormData()
    /**
     * This stays null until the form has been populated, and while null it blocks draft saving.
     * A successful submit sets it back to null.
     */
    internal var draftBaselineJson: String? = null

    /**
     * Body text kept apart from activityData until mergeSimplifiedData writes it into details; it
     * is filled from details by parseSimplifiedData.
     */
    private var activityContent: String = ""
    /**
     * Cover-free image list, holding local file paths or remote URLs, kept index-aligned with
     * imageAdapter and capped at 12 by manageImages; local entries are uploaded only on submit.
     */
    internal val activityImages = mutableListOf<String>()

    private val ivCover: ImageView by lazyFindViewById(R.id.iv_cover)
    private val btnReselectCover: Button by lazyFindViewById(R.id.btn_reselect_cover)
    private val etTitle: EditText by lazyFindViewById(R.id.et_title)
    private val etContent: EditText by lazyFindViewById(R.id.et_content)
    private val rvImages: RecyclerView by lazyFindViewById(R.id.rv_images)
    private val tvImageCount: TextView by lazyFindViewById(R.id.tv_image_count)
    private val tvTagsValue: TextView by lazyFindViewById(R.id.tv_tags_value)
    private val tvExpenseContent: TextView by lazyFindViewById(R.id.tv_expense_content)
    private val tvParticipantContent: TextView by lazyFindViewById(R.id.tv_participant_content)
    private val tvTimeContent: TextView by lazyFindViewById(R.id.tv_time_content)
    private val tvLocationContent: TextView by lazyFindViewById(R.id.tv_location_content)
    private val btnPreview: Button by lazyFindViewById(R.id.btn_preview)
    private val btnSubmit: Button by lazyFindViewById(R.id.btn_submit)
    private val tvAgreement: TextView by lazyFindViewById(R.id.tv_agreement)

    /**
     * Assigned in setupImageGrid; any call to updateUI before that would fail on the uninitialized
     * property.
     */
    internal lateinit var imageAdapter: ActivityImageGridAdapter

    override fun getLayoutId(): Int = R.layout.activity_add_or_edit_activity_new

    override fun initView() {
        Log.d(TAG, "initView: 开始初始化界面")
        // The extra reads as 0 when absent, and takeIf maps 0 to null, which is what switches the
        // screen to create mode.
        activityId = getInt(INTENT_KEY_ACTIVITY_ID).takeIf { it != 0 }
        isEditMode = activityId != null
        Log.d(TAG, "initView: activityId=$activityId, isEditMode=$isEditMode")

        // Only the edit mode changes the title; create mode leaves whatever title the screen
        // already has.
        if (isEditMode) {
            setTitle("编辑活动")
            Timber.tag(TAG).d("initView: 设置标题为编辑活动")
        }

        setupImageGrid()
        setupClickListeners()
        setupAgreementText()
        updateImageCount()
        Timber.tag(TAG).d("initView: 界面初始化完成")
    }

    /**
     * Picks the source of the initial form: server detail in edit mode, otherwise an optional
     * draft. The draft baseline is set only once the form holds its starting data, so nothing is
     * saved as a draft before that point.
     */
    override fun initData() {
        Timber.tag(TAG).d("initData: 开始初始化数据, isEditMode=$isEditMode")
        if (isEditMode) {
            Timber.tag(TAG).d("initData: 进入编辑模式，加载活动数据")
            loadActivityData()
        } else {
            Timber.tag(TAG).d("initData: 进入创建模式，检查草稿")
            // Create mode always looks up the draft stored under the null key, matching what
            // saveDraftIfChanged writes while activityId is null.
            val draft = ActCacheManager.getDraftJson(null)
            Timber.tag(TAG).d("initData: 草稿数据=${draft?.take(100)}...")
            // The baseline is deliberately left null here; the restore dialog sets it after the
            // user chooses, so onPause cannot save a draft while the dialog is open.
            if (!draft.isNullOrEmpty()) {
                Timber.tag(TAG).d("initData: 发现草稿，显示恢复对话框")
                showDraftRestoreDialog(draft)
            } else {
                Timber.tag(TAG).d("initData: 无草稿，更新UI并设置基准JSON")
                updateUI()
                // The baseline is the JSON of the blank form, so the first draft is written only
                // after some field actually changes.
                draftBaselineJson = Gson().toJson(activityData)
                Timber.tag(TAG).d("initData: 基准JSON设置完成: ${draftBaselineJson?.take(100)}...")
            }
        }
    }

    /**
     * Three-column image grid inside an outer scroll, with nested scrolling turned off so the grid
     * scrolls with the page.
     */
    private fun setupImageGrid() {
        imageAdapter = ActivityImageGridAdapter(this)
        rvImages.layoutManager = GridLayoutManager(this, 3)
        rvImages.adapter = imageAdapter
        rvImages.isNestedScrollingEnabled = false

        imageAdapter.setOnImageActionListener(object : ActivityImageGridAdapter.OnImageActionListener {
            override fun onAddImageClicked() {
                manageImages()
            }

            override fun onImageDeleteClicked(position: Int) {
                // Positions outside the list are ignored. The adapter and activityImages lose the
                // same index so they stay aligned, then the counter and draft follow.
                if (position in activityImages.indices) {
                    imageAdapter.removeImage(position)
                    activityImages.removeAt(position)
                    updateImageCount()
                    saveDraftIfChanged()
                }
            }
        })
    }

    /**
     * Each form row opens its own editor. The two text fields save a draft only when they lose
     * focus, since typed text is merged from the views at save time rather than on every
     * keystroke.
     */
    private fun setupClickListeners() {
        ivCover.setOnClickListener { selectCover() }
        btnReselectCover.setOnClickListener { selectCover() }
        findViewById<LinearLayout>(R.id.ll_tags).setOnClickListener { editTags() }
        findViewById<LinearLayout>(R.id.ll_expense).setOnClickListener { editExpense() }
        findViewById<LinearLayout>(R.id.ll_participant).setOnClickListener { editParticipantCount() }
        findViewById<LinearLayout>(R.id.ll_time).setOnClickListener { editTime() }
        findViewById<LinearLayout>(R.id.ll_location).setOnClickListener { editLocation() }
        btnPreview.setOnClickListener { previewActivity() }
        btnSubmit.setOnClickListener { submitActivity() }
        tvAgreement.setOnClickListener { showAgreement() }

        etTitle.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) saveDraftIfChanged()
        }
        etContent.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Content is copied before the save, though mergeSimplifiedData also reads both
                // EditTexts directly.
                activityContent = etContent.text.toString()
                saveDraftIfChanged()
            }
        }
    }

    /**
     * Colors and underlines the part of the sentence from the first occurrence of the product name
     * through the end of the text, marking the tappable agreement.
     */
    private fun setupAgreementText() {
        val text = "发布活动代表您已确认彩虹侣行活动组织者知情同意书"
        val spannable = SpannableString(text)
        val startIndex = text.indexOf("彩虹侣行")
        val endIndex = text.length
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.green)),
            startIndex, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            UnderlineSpan(),
            startIndex, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvAgreement.text = spannable
    }

    /**
     * Does nothing without an id. Otherwise it shows a loading dialog and hands the detail
     * response to LoadSimpleActivityDataCallback, which receives this activity.
     */
    private fun loadActivityData() {
        Log.d(TAG, "loadActivityData: 开始加载活动数据，activityId=$activityId")
        val id = activityId ?: return
        showLoadingDialog("加载中...")
        EasyHttp.get(this)
            .api(GetActivityDetailApi().setActivityId(id))
            .request(LoadSimpleActivityDataCallback(this))
    }

    /**
     * Splits activityData.details into the body text and the image URL list through
     * ActivityDataConverter. The list is cleared first, so repeated calls replace the images
     * rather than appending duplicates.
     */
    internal fun parseSimplifiedData() {
        Log.d(TAG, "parseSimplifiedData: 开始解析简化数据，details数量=${activityData.details.size}")
        val parsed = ActivityDataConverter.parseFromDetailArr(activityData.details)
        activityContent = parsed.content
        Log.d(TAG, "parseSimplifiedData: 解析内容完成，长度=${parsed.content.length}")
        activityImages.clear()
        activityImages.addAll(parsed.imageUrls)
        Log.d(TAG, "parseSimplifiedData: 解析图片完成，图片数量=${parsed.imageUrls.size}")
    }

    /**
     * Pulls the title and body from the EditTexts, then rebuilds activityData.details from
     * activityContent and activityImages, passing the current details as originalDetails to
     * ActivityDataConverter. It runs before every validation, preview, draft comparison and
     * submit, so it may run several times on the same data. The loops only log image entries (type
     * 1) before and after the conversion.
     */
    private fun mergeSimplifiedData() {
        Timber.tag(TAG).d("mergeSimplifiedData: 开始合并简化数据到activityData")
        activityData.title = etTitle.text.toString()
        Timber.tag(TAG).d("mergeSimplifiedData: 设置标题: ${activityData.title?.take(50)}...")
        activityContent = etContent.text.toString()
        Timber.tag(TAG).d("mergeSimplifiedData: 设置内容，长度=${activityContent.length}")

        // 打印原始详情数据
        Timber.tag(TAG).d("mergeSimplifiedData: 转换前原始详情数据数量: ${activityData.details.size}")
        activityData.details.forEachIndexed { index, detail ->
            when (detail.type) {
                1 -> {  // 图片类型
                    val url = detail.image ?: detail.image_url
                    Timber.tag(TAG).d("mergeSimplifiedData: 转换前原始详情[$index] 图片URL: ${url?.take(50)}, 宽度: ${detail.image_width}, 高度: ${detail.image_height}")
                }
            }
        }

        // 打印待转换的图片数量
        Timber.tag(TAG).d("mergeSimplifiedData: 即将转换的图片数量: ${activityImages.size}")
        activityImages.forEachIndexed { index, img ->
            Timber.tag(TAG).d("mergeSimplifiedData: 即将转换的图片[$index]: ${img.take(50)}")
        }

        // The result replaces details entirely; what is carried over from originalDetails is up to
        // ActivityDataConverter.
        activityData.details = ActivityDataConverter.convertToDetailArr(
            content = activityContent,
            imageUrls = activityImages,
            originalDetails = activityData.details
        )

        // 打印转换后的详情数据
        Timber.tag(TAG).d("mergeSimplifiedData: 转换后详情数据数量: ${activityData.details.size}")
        activityData.details.forEachIndexed { index, detail ->
            when (detail.type) {
                1 -> {
                    val url = detail.image ?: detail.image_url
                    Timber.tag(TAG).d("mergeSimplifiedData: 转换后详情[$index] 图片URL: ${url?.take(50)}, 宽度: ${detail.image_width}, 高度: ${detail.image_height}")
                }
            }
        }

        Timber.tag(TAG).d("mergeSimplifiedData: 设置详情完成，数量=${activityData.details.size}")
    }

    /**
     * Pushes the whole form state into the views. The title and body EditTexts are overwritten
     * from activityData.title and activityContent, and the image grid is reset from
     * activityImages.
     */
    internal fun updateUI() {
        Timber.tag(TAG).d("updateUI: 开始更新UI")
        // The cover may be a local path chosen in selectCover or a remote URL after upload or
        // load; Glide is given either one. The reselect button appears only once a cover exists.
        if (activityData.coverUrl.isNotEmpty()) {
            Timber.tag(TAG).d("updateUI: 设置封面图: ${activityData.coverUrl?.take(50)}...")
            GlideApp.with(this).load(activityData.coverUrl).into(ivCover)
            btnReselectCover.visibility = View.VISIBLE
        } else {
            Timber.tag(TAG).d("updateUI: 设置默认封面图")
            ivCover.setImageResource(R.drawable.choose_cover)
            btnReselectCover.visibility = View.GONE
        }

        etTitle.setText(activityData.title)
        Timber.tag(TAG).d("updateUI: 设置标题: ${activityData.title?.take(50)}...")
        etContent.setText(activityContent)
        Timber.tag(TAG).d("updateUI: 设置内容，长度=${activityContent.length}")
        imageAdapter.setImages(activityImages)
        Timber.tag(TAG).d("updateUI: 设置图片，数量=${activityImages.size}")

        // 打印所有图片详情
        activityData.details.forEachIndexed { index, detail ->
            if (detail.type == 1) {
                val url = detail.image ?: detail.image_url
                Timber.tag(TAG).d("updateUI: 图片详情[$index] - URL: ${url?.take(50)}, 宽度: ${detail.image_width}, 高度: ${detail.image_height}")
            }
        }

        updateImageCount()

        updateTagsUI()
        Timber.tag(TAG).d("updateUI: 更新标签UI")
        updateExpenseUI()
        Timber.tag(TAG).d("updateUI: 更新费用UI")
        updateParticipantUI()
        Timber.tag(TAG).d("updateUI: 更新参与人数UI")
        // An empty gathering time shows the pending placeholder instead of a blank.
        tvTimeContent.text = activityData.gatheringTime.ifEmpty { "待设置" }
        Timber.tag(TAG).d("updateUI: 设置集合时间: ${activityData.gatheringTime}")
        // Non-empty parts are joined with no separator; for example province "A", city "B", an
        // empty district and address "C" give "ABC", and all-empty parts give the placeholder.
        val locationText = listOf(
            activityData.gatheringProvince,
            activityData.gatheringCity,
            activityData.gatheringDistrict,
            activityData.gatheringAddress
        ).filter { it.isNotEmpty() }.joinToString("")
        tvLocationContent.text = locationText.ifEmpty { "待设置" }
        Timber.tag(TAG).d("updateUI: 设置集合地点: $locationText")
    }

    internal fun updateImageCount() {
        // The 12 shown here is the same cap manageImages enforces.
        tvImageCount.text = "${activityImages.size}/12"
    }

    private fun updateTagsUI() {
        // An empty tag name list shows the prompt text; otherwise names are joined with the
        // Chinese enumeration comma.
        tvTagsValue.text = if (activityData.tagNames.isEmpty()) "请选择" else activityData.tagNames.joinToString("、")
    }

    /**
     * A fee is shown only when hasExpense is set and expense is neither blank nor "0". For example
     * hasExpense with "50" gives the per-person fee text for 50, while "0" falls back to the free
     * text. The extra-cost suffix is added in either case when hasExtraExpense is set.
     */
    private fun updateExpenseUI() {
        var expenseText = if (activityData.hasExpense && activityData.expense.isNotBlank() && activityData.expense != "0") {
            "团费${activityData.expense}元/人"
        } else {
            "参加免费"
        }
        if (activityData.hasExtraExpense) {
            expenseText += "，有额外花费"
        }
        tvExpenseContent.text = expenseText
    }

    /**
     * A participantCount that doesn't parse counts as 0. For example max "10" with min 2 gives
     * "2~10人", while "abc" or a min of 0 shows the placeholder.
     */
    private fun updateParticipantUI() {
        val maxCount = activityData.participantCount.toIntOrNull() ?: 0
        val minCount = activityData.minParticipantCount
        tvParticipantContent.text = if (maxCount <= 0 || minCount <= 0) {
            "待设置"
        } else {
            "$minCount~${maxCount}人"
        }
    }

    /**
     * Allows a single pick, stores the picked path as coverUrl as is (uploaded later in
     * ensureMediaUploaded) and saves a draft; an empty result changes nothing.
     */
    private fun selectCover() {
        ImageSelectActivity.start(this, 1, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: List<String>) {
                data.firstOrNull()?.let { uri ->
                    activityData.coverUrl = uri
                    GlideApp.with(this@AddOrEditActSimpleActivity).load(uri).into(ivCover)
                    btnReselectCover.visibility = View.VISIBLE
                    saveDraftIfChanged()
                }
            }
            override fun onCancel() {}
        })
    }

    /**
     * Allows only as many picks as free slots remain; for example with 9 images remainCount is 3.
     * The result is trimmed with take(remainCount) as well, so even a longer list keeps the total
     * at 12. remainCount is captured when the picker opens.
     */
    private fun manageImages() {
        val remainCount = 12 - activityImages.size
        if (remainCount <= 0) {
            toast("最多只能选择12张图片")
            return
        }
        ImageSelectActivity.start(this, remainCount, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: List<String>) {
                val newItems = data.take(remainCount)
                activityImages.addAll(newItems)
                updateImageCount()
                saveDraftIfChanged()
                // Items are appended to the adapter one by one in the same order as the list,
                // which keeps the grid positions matching activityImages indexes used by the
                // delete callback.
                newItems.forEach { imageAdapter.addImage(it) }
            }
            override fun onCancel() {}
        })
    }

    private fun editTags() {
        // Passes the current tag ids and the activity id; the picked ids and names come back
        // through onActivityResult under REQUEST_CODE_TAG.
        SelectActivityTagActivity.start(this, REQUEST_CODE_TAG, activityData.tagIds, activityId)
    }

    /**
     * Refund settings are always sent as off and empty, matching the fixed 0 and empty refund
     * values in submitActivityRequest.
     */
    private fun editExpense() {
        EditActivityExpenseActivity.start(
            this, REQUEST_CODE_EXPENSE,
            hasExpense = activityData.hasExpense,
            expense = activityData.expense,
            expenseDesc = activityData.expenseDesc,
            hasExtraExpense = activityData.hasExtraExpense,
            extraExpenseDesc = activityData.extraExpenseDesc,
            hasRefundPolicy = false,
            refundPolicy = ""
        )
    }

    private fun editParticipantCount() {
        // The popup is built with this activity instance, so it can reach the internal members
        // such as activityData, updateUI and saveDraftIfChanged.
        XPopup.Builder(this).asCustom(EditParticipantCountPopup(this)).show()
    }

    private fun editTime() = showTimePicker()

    /**
     * Opens the picker at the current time, or at a previously chosen time if it parses. A parse
     * failure is logged and falls back to now. The same calendar is passed as the start of the
     * range with no end, so times earlier than that starting point cannot be picked.
     */
    private fun showTimePicker() {
        val calendar = Calendar.getInstance()
        if (activityData.gatheringTime.isNotEmpty()) {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                sdf.parse(activityData.gatheringTime)?.let { date ->
                    val existing = Calendar.getInstance().apply { time = date }
                    calendar.set(Calendar.YEAR, existing.get(Calendar.YEAR))
                    calendar.set(Calendar.MONTH, existing.get(Calendar.MONTH))
                    calendar.set(Calendar.DAY_OF_MONTH, existing.get(Calendar.DAY_OF_MONTH))
                    calendar.set(Calendar.HOUR_OF_DAY, existing.get(Calendar.HOUR_OF_DAY))
                    calendar.set(Calendar.MINUTE, existing.get(Calendar.MINUTE))
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "解析已有时间失败: ${activityData.gatheringTime}")
            }
        }

        TimePickerBuilder(this) { date, _ ->
            activityData.gatheringTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date)
            Timber.tag(TAG).d("时间已选择: ${activityData.gatheringTime}")
            saveDraftIfChanged()
            updateUI()
        }.apply {
            // Flags select year, month, day, hour and minute, with seconds hidden.
            setType(booleanArrayOf(true, true, true, true, true, false))
            setTitleText("选择集合时间")
            setSubmitText("确定")
            setCancelText("取消")
            setDate(calendar)
            setRangDate(calendar, null)
        }.build().show()
    }

    private fun editLocation() = selectLocation()

    private fun selectLocation() {
        // The picked place comes back through onActivityResult under REQUEST_CODE_LOCATION.
        LocationPickerActivity.start(this, REQUEST_CODE_LOCATION, false)
    }

    /**
     * Validation runs first, and it also merges. Preview data can still hold local image paths,
     * because uploading happens only on submit.
     */
    private fun previewActivity() {
        if (!validateForm()) return
        mergeSimplifiedData()
        ActivityPreviewActivity.start(this, buildPreviewData())
    }

    /**
     * Validation runs on the main thread, then the merge, upload and request run in
     * lifecycleScope, so they stop if the screen is destroyed. Any exception from the merge or an
     * upload hides the loading dialog and shows the message. Failures of the HTTP request itself
     * arrive in the callbacks inside submitActivityRequest instead.
     */
    private fun submitActivity() {
        Log.d(TAG, "submitActivity: 开始提交活动，isEditMode=$isEditMode")
        if (!validateForm()) {
            Log.d(TAG, "submitActivity: 表单验证失败，停止提交")
            return
        }
        // The edit and create modes show different loading texts.
        showLoadingDialog(if (isEditMode) "提交中..." else "正在上传...")
        lifecycleScope.launch {
            try {
                Log.d(TAG, "submitActivity: 开始合并简化数据")
                mergeSimplifiedData()
                Log.d(TAG, "submitActivity: 开始上传媒体文件")
                ensureMediaUploaded()
                Log.d(TAG, "submitActivity: 开始提交活动请求")
                submitActivityRequest()
            } catch (e: Exception) {
                Log.e(TAG, "submitActivity: 提交活动过程中出现异常", e)
                hideLoadingDialog()
                toast("上传失败: ${e.message}")
            }
        }
    }

    /**
     * Merges the views into activityData first, so the title and body checks see what is on
     * screen. The checks run in a fixed order and stop at the first failure, with one toast per
     * call. For example a participantCount of "0" or "x" fails before the time and place checks,
     * and a minParticipantCount of 1 fails only after everything else has passed.
     */
    private fun validateForm(): Boolean {
        Log.d(TAG, "validateForm: 开始验证表单")
        mergeSimplifiedData()

        if (activityData.tagIds.isEmpty()) {
            Log.d(TAG, "validateForm: 活动标签为空")
            toast("请选择活动标签"); return false
        }
        if (activityData.coverUrl.isEmpty()) {
            Log.d(TAG, "validateForm: 活动封面为空")
            toast("请上传活动封面"); return false
        }
        if (activityData.title.isEmpty()) {
            Log.d(TAG, "validateForm: 活动标题为空")
            toast("请填写活动标题"); return false
        }
        if (activityContent.isEmpty()) {
            Log.d(TAG, "validateForm: 活动内容为空")
            toast("请填写活动内容"); return false
        }
        if ((activityData.participantCount.toIntOrNull() ?: 0) <= 0) {
            Log.d(TAG, "validateForm: 参团人数小于等于0")
            toast("请设置参团人数"); return false
        }
        if (activityData.gatheringTime.isEmpty()) {
            Log.d(TAG, "validateForm: 集合时间为空")
            toast("请设置集合时间"); return false
        }
        if (activityData.gatheringAddress.isEmpty()) {
            Log.d(TAG, "validateForm: 集合地点为空")
            toast("请设置集合地点"); return false
        }
        if (activityData.minParticipantCount < 2) {
            Log.d(TAG, "validateForm: 最小参团人数小于2")
            toast("最小参团人数错误"); return false
        }
        Log.d(TAG, "validateForm: 表单验证通过")
        return true
    }

    // 上传封面和详情中的本地图片到七牛
    private suspend fun ensureMediaUploaded() {
        Timber.tag(TAG).d("ensureMediaUploaded: 开始确保媒体文件已上传")

        // 1. 处理封面图
        val cover = activityData.coverUrl
        Timber.tag(TAG).d("ensureMediaUploaded: 检查封面: $cover, 是否远程URL: ${isRemoteUrl(cover)}")
        if (cover.isNotEmpty() && !isRemoteUrl(cover)) {
            Timber.tag(TAG).d("ensureMediaUploaded: 封面需要上传")
            val file = withContext(Dispatchers.IO) { File(cover) }
            val uploadedUrl = uploadImageSuspend(file)
            activityData.coverUrl = uploadedUrl
            Timber.tag(TAG).d("ensureMediaUploaded: 封面上传完成，新URL: ${uploadedUrl.take(50)}...")
        }

        // 2. 将 activityImages 同步到 details
        Timber.tag(TAG).d("ensureMediaUploaded: 将图片数组转换为活动的details数组")
        val details = activityData.details
        // Details are rebuilt once more from activityContent and activityImages, so the upload
        // loop sees the latest image order.
        val convertedDetails = ActivityDataConverter.convertToDetailArr(
            content = activityContent,
            imageUrls = activityImages,
            originalDetails = details
        )

        // 打印转换后的详情数据
        Timber.tag(TAG).d("ensureMediaUploaded: 转换后的details数量: ${convertedDetails.size}")
        convertedDetails.forEachIndexed { index, detail ->
            when (detail.type) {
                1 -> {
                    val url = detail.image ?: detail.image_url
                    Timber.tag(TAG).d("ensureMediaUploaded: 转换后详情[$index] 图片URL: ${url?.take(50)}, 宽度: ${detail.image_width}, 高度: ${detail.image_height}")
                }
            }
        }

        // 3. 处理 details 数组中的所有图片
        val processedDetails = mutableListOf<ActivityDetailItemBean>()
        // Non-image entries and remote images pass through untouched. Local images are uploaded
        // and copied with both image and image_url set to the returned URL, while the width and
        // height are kept from the original entry.
        for ((index, detail) in convertedDetails.withIndex()) {
            if (detail.type != 1) {
                processedDetails.add(detail)
                continue
            }

            val imgUrl = detail.image ?: detail.image_url
            Timber.tag(TAG).d("ensureMediaUploaded: 处理详情[$index] 图片: ${imgUrl?.take(50)}")

            if (isRemoteUrl(imgUrl ?: "")) {
                Timber.tag(TAG).d("ensureMediaUploaded: 网络图片，保持不变")
                processedDetails.add(detail)
                continue
            }

            Timber.tag(TAG).d("ensureMediaUploaded: 本地图片，需要上传")
            val file = withContext(Dispatchers.IO) { File(imgUrl ?: "") }
            val uploadedUrl = uploadImageSuspend(file)
            Timber.tag(TAG).d("ensureMediaUploaded: 本地图片上传完成，新URL: ${uploadedUrl.take(50)}...，原宽高保持: ${detail.image_width}x${detail.image_height}")

            processedDetails.add(detail.copy(
                image = uploadedUrl,
                image_url = uploadedUrl
            ))
        }

        // The processed list replaces details only after every upload has succeeded; an exception
        // partway leaves the earlier details in place.
        activityData.details = processedDetails
        Timber.tag(TAG).d("ensureMediaUploaded: 详情数据处理完成，数量: ${activityData.details.size}")

        // 打印最终处理后的详情数据
        activityData.details.forEachIndexed { index, detail ->
            when (detail.type) {
                1 -> {
                    val url = detail.image ?: detail.image_url
                    Timber.tag(TAG).d("ensureMediaUploaded: 最终详情[$index] 图片URL: ${url?.take(50)}, 宽度: ${detail.image_width}, 高度: ${detail.image_height}")
                }
            }
        }
    }
    // 挂起上传函数
    private suspend fun uploadImageSuspend(file: File): String =
        suspendCancellableCoroutine { continuation ->
            QiniuUploadManager.uploadImage(
                this,
                file,
                "activity",
                successListener = { url -> continuation.resume(url) },
                failureListener = { error -> continuation.resumeWithException(Exception(error)) }
            )
        }

    private fun isRemoteUrl(path: String): Boolean =
        path.startsWith("http://") || path.startsWith("https://")

    /**
     * Expects ensureMediaUploaded to have run, so details and the cover hold uploaded URLs. It
     * builds the request fields, posts an update when editing with an id or a create otherwise,
     * and on success clears the matching draft key, nulls the baseline and finishes.
     */
    private fun submitActivityRequest() {
        Timber.tag(TAG).d("submitActivityRequest: 开始提交活动请求，isEditMode=$isEditMode, activityId=$activityId")

        Timber.tag(TAG).d("submitActivityRequest: 活动标题: ${activityData.title}")
        Timber.tag(TAG).d("submitActivityRequest: 活动封面URL: ${activityData.coverUrl?.take(50)}...")
        Timber.tag(TAG).d("submitActivityRequest: 活动内容长度: ${activityContent.length}")
        Timber.tag(TAG).d("submitActivityRequest: 参与人数: ${activityData.participantCount}")

        val minParticipants = activityData.minParticipantCount
        // A null tag list would be sent as empty.
        val tagIds = activityData.tagIds ?: emptyList()
        Timber.tag(TAG).d("submitActivityRequest: 标签ID数量: ${tagIds.size}, IDs: $tagIds")

        // 打印详情数据
        Timber.tag(TAG).d("submitActivityRequest: 详情数据总数: ${activityData.details.size}")
        activityData.details.forEachIndexed { index, detail ->
            when (detail.type) {
                0 -> Timber.tag(TAG).d("submitActivityRequest: 详情[$index] - 文本: ${detail.content?.take(50)}")
                1 -> {
                    val url = detail.image ?: detail.image_url
                    Timber.tag(TAG).d("submitActivityRequest: 详情[$index] - 图片: ${url?.take(50)}, 宽度: ${detail.image_width}, 高度: ${detail.image_height}")
                }
            }
        }

        // 1. 将 details 转换为请求所需的格式（使用已上传的图片URL）
        val details = buildDetailRequestItems(activityData.details ?: emptyList())
        Timber.tag(TAG).d("submitActivityRequest: 请求详情项数量: ${details.size}")

        // 2. 处理费用信息
        val hasExpenseInt = if (activityData.hasExpense) 1 else 0
        val hasExtraExpenseInt = if (activityData.hasExtraExpense) 1 else 0
        val expense = if (activityData.hasExpense) activityData.expense else "0"
        val expenseDesc = if (activityData.hasExpense) activityData.expenseDesc else ""
        val extraExpenseDesc = if (activityData.hasExtraExpense) activityData.extraExpenseDesc else ""

        Timber.tag(TAG).d("submitActivityRequest: 费用信息 - hasExpense: $hasExpenseInt, expense: $expense, desc: ${expenseDesc.take(30)}")
        Timber.tag(TAG).d("submitActivityRequest: 额外费用 - hasExtra: $hasExtraExpenseInt, desc: ${extraExpenseDesc.take(30)}")

        // Both an edit mode and a non-null id are required; otherwise the create branch runs.
        if (isEditMode && activityId != null) {
            Timber.tag(TAG).d("submitActivityRequest: 进入更新活动模式，activityId=$activityId")
            // Sends the same fields as the create branch except type, intro and schedules, with
            // refund policy fixed to 0 and empty.
            val api = UpdateActivityApi()
                .setId(activityId)
                .setTitle(activityData.title)
                .setCoverUrl(activityData.coverUrl)
                .setParticipantCount(activityData.participantCount)
                .setMinParticipantCount(minParticipants)
                .setTags(tagIds)
                .setHasExpense(hasExpenseInt)
                .setExpense(expense)
                .setExpenseDesc(expenseDesc)
                .setHasExtraExpense(hasExtraExpenseInt)
                .setExtraExpenseDesc(extraExpenseDesc)
                .setHasRefundPolicy(0)
                .setRefundPolicy("")
                .setRequirements(activityData.requirements)
                .setImportantNotes(activityData.importantNotes)
                .setEquipmentSuggestions(activityData.equipmentSuggestions)
                .setResponsibilityStatement(activityData.responsibilityStatement)
                .setActivityTips(activityData.activityTips)
                .setDetails(details)
                // 添加集合时间、地点等
                .setGatheringTime(activityData.gatheringTime)
                .setGatheringPlaceProvince(activityData.gatheringProvince)
                .setGatheringPlaceCity(activityData.gatheringCity)
                .setGatheringPlaceDistrict(activityData.gatheringDistrict)
                .setGatheringPlaceAddress(activityData.gatheringAddress)
                .setGatheringPlaceLatitude(activityData.gatheringLatitude)
                .setGatheringPlaceLongitude(activityData.gatheringLongitude)

            Timber.tag(TAG).d("submitActivityRequest: UpdateActivityApi参数构建完成")
            api.build()
            EasyHttp.post(this)
                .api(api)
                .request(object : HttpCallback<HttpData<Any?>>(this) {
                    override fun onSucceed(result: HttpData<Any?>?) {
                        hideLoadingDialog()
                        // Only this activity's draft key is cleared. The create path clears the
                        // null key. A null baseline stops onPause from saving it again.
                        ActCacheManager.clearDraft(activityId)
                        draftBaselineJson = null
                        toast("提交成功")
                        finish()
                    }

                    override fun onFail(e: Exception) {
                        hideLoadingDialog()
                        toast(e.message ?: "提交失败")
                    }
                })

        } else {
            Timber.tag(TAG).d("submitActivityRequest: 进入创建活动模式")
            // Type is fixed to 1, intro empty and schedules empty, since this form has no schedule
            // step and the body travels in details.
            val api = CreateActivityApi()
                .setType(1)
                .setTitle(activityData.title)
                .setIntro("")
                .setCoverUrl(activityData.coverUrl)
                .setParticipantCount(activityData.participantCount)
                .setMinParticipantCount(minParticipants)
                .setTags(tagIds)
                .setHasExpense(hasExpenseInt)
                .setExpense(expense)
                .setExpenseDesc(expenseDesc)
                .setHasExtraExpense(hasExtraExpenseInt)
                .setExtraExpenseDesc(extraExpenseDesc)
                .setHasRefundPolicy(0)
                .setRefundPolicy("")
                .setRequirements(activityData.requirements)
                .setImportantNotes(activityData.importantNotes)
                .setEquipmentSuggestions(activityData.equipmentSuggestions)
                .setResponsibilityStatement(activityData.responsibilityStatement)
                .setActivityTips(activityData.activityTips)
                .setDetails(details)
                .setSchedules(emptyList()) // 简化版无日程
                .setGatheringTime(activityData.gatheringTime)
                .setGatheringPlaceProvince(activityData.gatheringProvince)
                .setGatheringPlaceCity(activityData.gatheringCity)
                .setGatheringPlaceDistrict(activityData.gatheringDistrict)
                .setGatheringPlaceAddress(activityData.gatheringAddress)
                .setGatheringPlaceLatitude(activityData.gatheringLatitude)
                .setGatheringPlaceLongitude(activityData.gatheringLongitude)

            Timber.tag(TAG).d("submitActivityRequest: CreateActivityApi参数构建完成")
            api.build()
            EasyHttp.post(this)
                .api(api)
                .request(object : HttpCallback<HttpData<Any?>>(this) {
                    // On success the draft under the null key is cleared and the baseline nulled,
                    // so onPause during finish does not write the draft back.
                    override fun onSucceed(result: HttpData<Any?>?) {
                        hideLoadingDialog()
                        ActCacheManager.clearDraft(null)
                        draftBaselineJson = null
                        toast("提交成功")
                        finish()
                    }

                    // On failure the form and draft stay as they are, so the user can submit
                    // again.
                    override fun onFail(e: Exception) {
                        hideLoadingDialog()
                        toast(e.message ?: "提交失败")
                    }
                })
        }
    }
    // 构建请求用的 detail 项（type 0/1）
    private fun buildDetailRequestItems(details: List<ActivityDetailItemBean>): List<ActivityDetailRequestItem> {
        return details.mapNotNull { detail ->
            when (detail.type) {
                0 -> {
                    val content = detail.content?.trim() ?: ""
                    if (content.isEmpty()) return@mapNotNull null
                    ActivityDetailRequestItem(type = 0, title = detail.title ?: "", content = content)
                }
                1 -> {
                    // 优先使用 image 字段，其次使用 image_url 字段
                    val url = detail.image ?: detail.image_url
                    if (url.isNullOrEmpty()) return@mapNotNull null
                    ActivityDetailRequestItem(
                        type = 1,
                        title = detail.title ?: "",
                        caption = detail.caption ?: "",
                        image = url,
                        image_width = detail.image_width,
                        image_height = detail.image_height
                    )
                }
                else -> null
            }
        }
    }

    /**
     * Maps the form to preview data, using the body text as intro, fixed refund values and no
     * schedules.
     */
    private fun buildPreviewData(): ActivityPreviewActivity.ActivityPreviewData {
        return ActivityPreviewActivity.ActivityPreviewData(
            title = activityData.title,
            intro = activityContent,
            coverUrl = activityData.coverUrl,
            participantCount = activityData.participantCount,
            minParticipantCount = activityData.minParticipantCount,
            tagNames = activityData.tagNames,
            hasExpense = activityData.hasExpense,
            expense = activityData.expense,
            expenseDesc = activityData.expenseDesc,
            hasExtraExpense = activityData.hasExtraExpense,
            extraExpenseDesc = activityData.extraExpenseDesc,
            hasRefundPolicy = false,
            refundPolicy = "",
            details = activityData.details ?: emptyList(),
            schedules = emptyList(),
            gatheringTime = activityData.gatheringTime,
            gatheringProvince = activityData.gatheringProvince,
            gatheringCity = activityData.gatheringCity,
            gatheringDistrict = activityData.gatheringDistrict,
            gatheringAddress = activityData.gatheringAddress,
            requirements = activityData.requirements,
            importantNotes = activityData.importantNotes,
            equipmentSuggestions = activityData.equipmentSuggestions,
            responsibilityStatement = activityData.responsibilityStatement,
            activityTips = activityData.activityTips
        )
    }

    private fun showAgreement() {
        SystemArticleActivity.start(this, 8)
    }

    /**
     * Outside touches can't dismiss the dialog, so one of the two buttons always runs and sets the
     * baseline. The first lambda belongs to the restore button and the second to the discard
     * button.
     */
    private fun showDraftRestoreDialog(draftJson: String) {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asConfirm(
                "提示",
                "检测到未提交的活动草稿，是否恢复？",
                "丢弃",
                "恢复",
                {
                    // A parsable draft replaces activityData, is split back into the body and
                    // images, then shown, and the baseline becomes its JSON, so no new save
                    // happens until the next change.
                    val draft = parseDraft(draftJson)
                    if (draft != null) {
                        activityData = draft
                        parseSimplifiedData()
                        updateUI()
                        draftBaselineJson = Gson().toJson(activityData)
                        toast("已恢复草稿")
                    } else {
                        // A draft that cannot be parsed is handled like a discard: the cache entry
                        // is removed and the blank form becomes the baseline.
                        ActCacheManager.clearDraft(null)
                        updateUI()
                        draftBaselineJson = Gson().toJson(activityData)
                    }
                },
                {
                    ActCacheManager.clearDraft(null)
                    updateUI()
                    draftBaselineJson = Gson().toJson(activityData)
                }, false
            )
            .show()
    }

    /**
     * Any Gson failure yields null, which the restore dialog treats as a discard.
     */
    private fun parseDraft(json: String): AddOrEditActActivity.ActivityFormData? {
        return try {
            Gson().fromJson(json, AddOrEditActActivity.ActivityFormData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Skips entirely while the baseline is null, which holds before the form is populated and
     * after a successful submit. Otherwise it merges the views, serializes activityData and saves
     * only when the JSON differs from the baseline or force is set. The saved JSON becomes the new
     * baseline, so an immediate second call with no change writes nothing.
     */
    internal fun saveDraftIfChanged(force: Boolean = false) {
        Log.d(TAG, "saveDraftIfChanged: 开始保存草稿，force=$force")
        val baseline = draftBaselineJson ?: return
        mergeSimplifiedData()
        val currentJson = Gson().toJson(activityData)
        Log.d(TAG, "saveDraftIfChanged: 当前JSON与基准对比，相同: ${currentJson == baseline}")
        if (!force && currentJson == baseline) {
            Log.d(TAG, "saveDraftIfChanged: 数据未改变且非强制保存，返回")
            return
        }
        // Saved under activityId, which is null in create mode, matching the key read in initData
        // and cleared after a create.
        ActCacheManager.saveDraft(activityId, currentJson)
        draftBaselineJson = currentJson
        Log.d(TAG, "saveDraftIfChanged: 草稿已保存，activityId=$activityId")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        // A cancelled screen or a missing Intent changes nothing and skips the refresh and save
        // below.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.d(TAG, "onActivityResult: 结果不是OK或数据为空，返回")
            return
        }

        when (requestCode) {
            REQUEST_CODE_TAG -> {
                Log.d(TAG, "onActivityResult: 处理标签选择结果")
                val ids = data.getIntegerArrayListExtra("result_selected_ids")
                // A missing id list becomes empty. Names are replaced only when the returned list
                // is non-empty, so an empty name list keeps the previous names.
                activityData.tagIds = ids ?: emptyList()
                val names = data.getStringArrayListExtra("result_selected_names")
                if (!names.isNullOrEmpty()) {
                    activityData.tagNames = names
                    Log.d(TAG, "onActivityResult: 设置标签名称: ${names.joinToString(", ").take(100)}")
                }
            }
            REQUEST_CODE_EXPENSE -> {
                Log.d(TAG, "onActivityResult: 处理费用设置结果")
                activityData.hasExpense = data.getBooleanExtra("result_has_expense", false)
                activityData.expense = data.getStringExtra("result_expense") ?: ""
                activityData.expenseDesc = data.getStringExtra("result_expense_desc") ?: ""
                activityData.hasExtraExpense = data.getBooleanExtra("result_has_extra_expense", false)
                activityData.extraExpenseDesc = data.getStringExtra("result_extra_expense_desc") ?: ""
                Log.d(TAG, "onActivityResult: 费用设置: hasExpense=${activityData.hasExpense}, expense=${activityData.expense}")
            }
            REQUEST_CODE_LOCATION -> {
                Log.d(TAG, "选择了位置")
                activityData.gatheringProvince = data.getStringExtra("province") ?: ""
                activityData.gatheringCity = data.getStringExtra("city") ?: ""
                activityData.gatheringDistrict = data.getStringExtra("district") ?: ""
                val address = data.getStringExtra("location_name") ?: ""
                // getDoubleExtra returns 0.0 when the extra is absent, and an exact 0.0 is stored
                // as null either way.
                val lat = data.getDoubleExtra("latitude", 0.0).let { if (it == 0.0) null else it }
                val lng = data.getDoubleExtra("longitude", 0.0).let { if (it == 0.0) null else it }
                activityData.gatheringAddress = address
                activityData.gatheringLatitude = lat
                activityData.gatheringLongitude = lng
            }
        }
        // Any OK result with data, including request codes not matched above, refreshes the views
        // and then attempts a draft save.
        updateUI()
        saveDraftIfChanged()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause: 页面暂停，保存草稿")
        // Saves on every pause; after a successful submit the null baseline makes this a no-op.
        saveDraftIfChanged()
    }
}
