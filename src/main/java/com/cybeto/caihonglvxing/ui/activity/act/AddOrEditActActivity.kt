/*
 * Hosts the two-pane form for creating or editing an activity: a section menu on the left follows
 * and drives the scroll position of a content list on the right, and each content section opens
 * its own editor screen whose result is written back into activityData. The whole form lives in
 * one mutable ActivityFormData. updateUI renders it, Gson serializes it into a local draft through
 * ActCacheManager, and it is compared with draftBaselineJson so a draft is rewritten only when
 * something changed. In create mode a stored draft can be restored after its local media
 * references are checked; in edit mode the activity detail is requested instead. Submitting
 * validates the form, uploads local cover, image and video files and swaps in the returned URLs,
 * saves the draft, then posts a create or update request and closes the page on success.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.CreateActivityApi
import com.cybeto.caihonglvxing.http.api.activity.GetActivityDetailApi
import com.cybeto.caihonglvxing.http.api.activity.UpdateActivityApi
import com.cybeto.caihonglvxing.http.model.ActivityCreateResultBean
import com.cybeto.caihonglvxing.http.model.ActivityDetailBean
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityDetailRequestItem
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleRequestItem
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.SystemArticleActivity
import com.cybeto.caihonglvxing.ui.adapter.activity.AddActivityContentAdapter
import com.cybeto.caihonglvxing.ui.adapter.activity.AddActivityMenuAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.lxj.xpopup.XPopup
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * 新增/编辑活动页面
 * 左侧目录 + 右侧内容的两栏布局
 */
class AddOrEditActActivity : AppActivity() {
    
    /**
     * The request codes below are each paired with one editor launched from handleSectionEdit or
     * the header AI action, and onActivityResult uses them to decide which fields of activityData
     * an editor's result overwrites.
     */
    companion object {
        /**
         * Extra key shared by startForEdit and initView; its presence with a non-zero value is
         * what switches the page into edit mode.
         */
        private const val INTENT_KEY_ACTIVITY_ID = "activity_id"

        // 新建活动时提交的活动类型
        private const val DEFAULT_ACTIVITY_TYPE = 1
        
        // 请求码：子页面编辑结果回调
        private const val REQUEST_CODE_BASIC = 1001
        private const val REQUEST_CODE_TAG = 1002
        private const val REQUEST_CODE_EXPENSE = 1003
        private const val REQUEST_CODE_DETAIL = 1004
        private const val REQUEST_CODE_SCHEDULE = 1005
        private const val REQUEST_CODE_TIME = 1006
        private const val REQUEST_CODE_REQUIREMENTS = 1007
        private const val REQUEST_CODE_NOTES = 1008
        private const val REQUEST_CODE_EQUIPMENT = 1009
        private const val REQUEST_CODE_RESPONSIBILITY = 1010
        private const val REQUEST_CODE_TIPS = 1011
        private const val REQUEST_CODE_AI_PLAN = 1012

        /**
         * 启动页面
         */
        fun start(context: Context) {
            // No activity id is put into the intent, so initView sees no id and the page opens in
            // create mode with draft restoring.
            val intent = Intent(context, AddOrEditActActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Passes the id under INTENT_KEY_ACTIVITY_ID; an id of 0 is indistinguishable from "no id"
         * in initView and would open create mode.
         */
        fun startForEdit(context: Context, activityId: Int) {
            val intent = Intent(context, AddOrEditActActivity::class.java)
            intent.putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
            context.startActivity(intent)
        }
    }
    
    /**
     * Resolved lazily on first access, after the layout from getLayoutId has been set, and kept
     * nullable so a layout without this view makes the setup code skip it instead of failing.
     */
    private val rvMenu: RecyclerView? by lazy { findViewById(R.id.rv_menu) }
    private val rvContent: RecyclerView? by lazy { findViewById(R.id.rv_content) }
    
    /**
     * Created in setupMenu; updateMenuByScroll drives its selected row from the content scroll
     * position.
     */
    private var menuAdapter: AddActivityMenuAdapter? = null
    private var contentAdapter: AddActivityContentAdapter? = null

    /**
     * Set once in initView from the intent; it chooses between loading the server copy and
     * offering the local draft, the loading text, and whether submit sends an update or a create
     * request.
     */
    private var isEditMode = false
    /**
     * Non-null only in edit mode. It is also the key under which drafts are saved and cleared, so
     * new activities use a null key.
     */
    internal var activityId: Int? = null
    /**
     * Gson JSON of activityData as it was last loaded, restored or saved. saveDraftIfChanged
     * compares against it and does nothing while it is null, which is the case before initData
     * records a baseline and after a successful submit clears it.
     */
    internal var draftBaselineJson: String? = null

    // 表单数据
    internal var activityData = ActivityFormData()
    
    override fun getLayoutId(): Int = R.layout.activity_add_activity
    
    /**
     * The mode has to be known before setupMenu and setupContent run, because initData then reads
     * isEditMode to decide what to load.
     */
    override fun initView() {
        val editId = getInt(INTENT_KEY_ACTIVITY_ID)
        // A value of 0 is treated as "no id", so a missing extra and an explicit 0 both lead to
        // create mode.
        activityId = editId.takeIf { it != 0 }
        isEditMode = activityId != null
        if (isEditMode) {
            setTitle("编辑活动")
        }
        setupMenu()
        setupContent()
    }
    
    /**
     * In edit mode no local draft is offered; the activity is fetched from the server instead. In
     * create mode a non-empty draft stored under the null key triggers the restore prompt.
     */
    override fun initData() {
        if (isEditMode) {
            loadActivityData()
            return
        }

        val draftJson = ActCacheManager.getDraftJson(null)
        // No draft: render the empty defaults and take them as the baseline, so an untouched form
        // is not written out as a draft on the next pause.
        if (draftJson.isNullOrEmpty()) {
            updateUI()
            draftBaselineJson = Gson().toJson(activityData)
            return
        }

        // Until the user answers, draftBaselineJson stays null, so pausing while the dialog is
        // open saves nothing over the stored draft.
        showDraftRestoreDialog(
            title = "提示",
            content = "检测到未提交的活动草稿，是否恢复？",
            onRestore = {
                val draft = parseDraft(draftJson)
                if (draft == null) {
                    // A draft that Gson cannot parse is deleted and the page falls back to an
                    // empty form, so the same broken draft is not offered again.
                    ActCacheManager.clearDraft(null)
                    updateUI()
                    draftBaselineJson = Gson().toJson(activityData)
                    return@showDraftRestoreDialog
                }
                showLoadingDialog("处理中...")
                lifecycleScope.launch {
                    // Restoring touches files, so it runs in a coroutine tied to the activity
                    // lifecycle; the loading dialog shown just before is hidden in every branch of
                    // restoreDraftData.
                    restoreDraftData(draft)
                }
            },
            onDiscard = {
                ActCacheManager.clearDraft(null)
                updateUI()
                draftBaselineJson = Gson().toJson(activityData)
            }
        )
    }
    
    /**
     * 设置左侧菜单
     */
    private fun setupMenu() {
        // Menu rows are built from sectionItems in the same order, so a menu position maps back to
        // a sectionIndex through sectionItems[position].
        val menuItems = sectionItems.map { it.title }.toMutableList()
        menuAdapter = AddActivityMenuAdapter(this).apply {
            setData(menuItems)
            setOnMenuListener(object : AddActivityMenuAdapter.OnMenuListener {
                override fun onMenuSelected(position: Int): Boolean {
                    // Menu position and section index are looked up separately, so the menu order
                    // can differ from the content order without breaking the jump.
                    scrollToSection(sectionItems[position].sectionIndex)
                    return true
                }
            })
        }
        rvMenu?.apply {
            layoutManager = LinearLayoutManager(this@AddOrEditActActivity)
            adapter = menuAdapter
        }
    }
    
    /**
     * 设置右侧内容
     */
    private fun setupContent() {
        // Header, section and footer actions from the content adapter all route back here; section
        // taps, whether the section is filled or empty, go to the same handleSectionEdit switch.
        contentAdapter = AddActivityContentAdapter(this).apply {
            setOnContentActionListener(object : AddActivityContentAdapter.OnContentActionListener {
                override fun onHeaderAiClicked() {
                    ActivityAIPlanActivity.start(this@AddOrEditActActivity, REQUEST_CODE_AI_PLAN)
                }

                override fun onHeaderGuideClicked() {
                    // The numeric argument picks which system article is shown; the agreement
                    // links below both pass 8, so they open the same article.
                    SystemArticleActivity.start(this@AddOrEditActActivity, 1)
                }

                override fun onHeaderAgreementClicked() {
                    SystemArticleActivity.start(this@AddOrEditActActivity, 8)
                }

                override fun onSectionEditClicked(sectionIndex: Int) {
                    handleSectionEdit(sectionIndex)
                }

                override fun onEmptySectionClicked(sectionIndex: Int) {
                    handleSectionEdit(sectionIndex)
                }

                override fun onPreviewClicked() {
                    // Preview is gated by the same required-field checks as submit, but it does
                    // not upload media, so the preview data may still hold local paths or content
                    // URIs.
                    if (validateForm()) {
                        ActivityPreviewActivity.start(this@AddOrEditActActivity, buildPreviewData())
                    }
                }

                override fun onSubmitClicked() {
                    submitActivity()
                }

                override fun onAgreementClicked() {
                    SystemArticleActivity.start(this@AddOrEditActActivity, 8)
                }
            })
        }
        // The same layoutManager instance is captured by the scroll listener, so the listener can
        // read the first visible position without casting.
        val layoutManager = LinearLayoutManager(this)
        rvContent?.apply {
            this.layoutManager = layoutManager
            adapter = contentAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Called on every scroll step; with an empty list findFirstVisibleItemPosition
                    // returns RecyclerView.NO_POSITION (-1), which leaves the menu on its first
                    // row.
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    updateMenuByScroll(firstVisiblePosition)
                }
            })
        }
    }

    private fun loadActivityData() {
        // Guard for edit mode only; without an id there is nothing to load.
        val id = activityId ?: return
        showLoadingDialog("加载中...")
        // EasyHttp.get(this) binds the request to this activity; the response is handled by
        // LoadActivityDataCallback, which receives this activity and the id.
        EasyHttp.get(this)
            .api(GetActivityDetailApi().setActivityId(id))
            .request(LoadActivityDataCallback(this, id))
    }

    /**
     * Built on XPopup's confirm popup: the "恢复" confirm button runs onRestore, the "丢弃" cancel
     * button runs onDiscard, and the cancel button is kept visible.
     */
    internal fun showDraftRestoreDialog(
        title: String,
        content: String,
        onRestore: () -> Unit,
        onDiscard: () -> Unit
    ) {
        // Touching outside cannot dismiss the dialog, so one of the two callbacks is reached and a
        // baseline is eventually set.
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asConfirm(
                title,
                content,
                "丢弃",
                "恢复",
                { onRestore() },
                { onDiscard() },
                false
            )
            .show()
    }

    /**
     * Any parse exception becomes null, which the restore path treats as a corrupt draft and
     * discards.
     */
    internal fun parseDraft(draftJson: String): ActivityFormData? {
        return try {
            Gson().fromJson(draftJson, ActivityFormData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * File checks run on Dispatchers.IO and the form is applied on Dispatchers.Main; the nested
     * withContext keeps the UI work on the main thread while the whole restore stays inside one
     * suspend call.
     */
    private suspend fun restoreDraftData(draft: ActivityFormData) {
        withContext(Dispatchers.IO) {
            val migration = migrateDraftMediaForPicker(draft)
            // When any media reference was dropped, the cleaned data is written back at once, so a
            // later restore does not report the same missing files again.
            if (migration.removedCount > 0) {
                ActCacheManager.saveDraft(activityId, Gson().toJson(migration.data))
            }
            // activityData, the adapter and the dialogs may only be touched on the main thread,
            // hence the switch before assigning and rendering.
            withContext(Dispatchers.Main) {
                activityData = migration.data
                updateUI()
                // The restored data becomes the baseline, so it is not saved again on the next
                // pause unless the user edits something.
                draftBaselineJson = Gson().toJson(activityData)
                // Exactly one message is shown: removed media first, then a notice that some media
                // is missing, otherwise plain success. Each branch hides the loading dialog.
                when {
                    migration.removedCount > 0 -> {
                        hideLoadingDialog()
                        toast("已恢复草稿，${migration.removedCount}个无法读取的媒体已移除，请重新选择")
                    }
                    // Flags image details (type 1) with no image reference and video details (type
                    // 2) with no video reference; it is checked together with coverUrl.isEmpty().
                    migration.data.coverUrl.isEmpty() && migration.data.details.any {
                        it.type == 1 && (it.image_url ?: it.image).isNullOrEmpty() ||
                            it.type == 2 && (it.video_url ?: it.video).isNullOrEmpty()
                    } -> {
                        hideLoadingDialog()
                        toast("已恢复草稿，部分图片或视频需要重新选择")
                    }
                    else -> {
                        updateUI()
                        hideLoadingDialog()
                        toast("已恢复草稿")
                    }
                }
            }
        }
    }

    /**
     * Writes the draft when the serialized form differs from the baseline, or unconditionally with
     * force, and then moves the baseline to what was written. Example: after an editor changes the
     * title, current differs from baseline, so the draft is saved and the next pause with no
     * further edit writes nothing.
     */
    private fun saveDraftIfChanged(force: Boolean = false) {
        // Null baseline means no draft should be written right now; see draftBaselineJson.
        val baseline = draftBaselineJson ?: return
        val current = Gson().toJson(activityData)
        if (force || current != baseline) {
            ActCacheManager.saveDraft(activityId, current)
            draftBaselineJson = current
        }
    }
    
    /**
     * 更新UI显示
     */
    internal fun updateUI() {
        // The address shown in the list joins province, city, district and street with no
        // separator, skipping empty parts; for example "A", "B", "" and "D" give "ABD". Only this
        // display string is built here; the separate parts stay in activityData for the request.
        val location = listOf(
            activityData.gatheringProvince,
            activityData.gatheringCity,
            activityData.gatheringDistrict,
            activityData.gatheringAddress
        ).filter { it.isNotEmpty() }.joinToString("")

        // Copies the form into the adapter's own data type; latitude, longitude,
        // minParticipantCount and tagIds are not part of what is shown.
        val data = AddActivityContentAdapter.AddActivityData(
            title = activityData.title,
            intro = activityData.intro,
            coverUrl = activityData.coverUrl,
            participantCount = activityData.participantCount,
            tagNames = activityData.tagNames,
            hasExpense = activityData.hasExpense,
            expense = activityData.expense,
            expenseDesc = activityData.expenseDesc,
            hasExtraExpense = activityData.hasExtraExpense,
            extraExpenseDesc = activityData.extraExpenseDesc,
            hasRefundPolicy = activityData.hasRefundPolicy,
            refundPolicy = activityData.refundPolicy,
            requirements = activityData.requirements,
            importantNotes = activityData.importantNotes,
            equipmentSuggestions = activityData.equipmentSuggestions,
            responsibilityStatement = activityData.responsibilityStatement,
            activityTips = activityData.activityTips,
            details = activityData.details,
            schedules = activityData.schedules,
            gatheringTime = activityData.gatheringTime,
            gatheringAddress = location
        )
        // After new data the section positions may move, so the menu selection is recomputed as if
        // the list were scrolled to the top.
        contentAdapter?.setData(data)
        updateMenuByScroll(0)
    }
    
    /**
     * 滚动到指定区域
     */
    private fun scrollToSection(sectionIndex: Int) {
        // Without an adapter, or if the adapter returns null for the section, nothing scrolls. The
        // offset of 0 puts the section's first item at the top edge.
        val position = contentAdapter?.getSectionPosition(sectionIndex) ?: return
        (rvContent?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }
    
    /**
     * 根据滚动位置更新左侧菜单选中状态
     */
    private fun updateMenuByScroll(firstVisiblePosition: Int) {
        // Selects the last menu entry whose section starts at or above the first visible row.
        // Example: sections start at positions 0, 2 and 5 and the first visible item is 3, so the
        // second entry (index 1) is chosen.
        var targetIndex = 0
        sectionItems.forEachIndexed { index, item ->
            val position = contentAdapter?.getSectionPosition(item.sectionIndex) ?: return@forEachIndexed
            // A section the adapter cannot place is skipped by the return@forEachIndexed above and
            // never becomes the target.
            if (position <= firstVisiblePosition) {
                targetIndex = index
            }
        }
        // Index 0 is the fallback when no section starts at or above the first visible row.
        menuAdapter?.setSelectedPosition(targetIndex)
    }
    
    /**
     * 处理区块编辑
     * 跳转到对应的编辑页面
     */
    private fun handleSectionEdit(sectionIndex: Int) {
        // The numbers are sectionIndex values from sectionItems and the content adapter; an index
        // outside 0 to 10 does nothing. Each editor receives the current values and returns its
        // result through the request code passed here.
        when (sectionIndex) {
            0 -> {
                // 活动标签 - 跳转到标签选择页面
                SelectActivityTagActivity.start(this, REQUEST_CODE_TAG, activityData.tagIds, activityId)
            }
            1 -> {
                // 基本信息 - 跳转到基本信息编辑页面
                EditActivityBasicInfoActivity.start(
                    this,
                    REQUEST_CODE_BASIC,
                    activityData.title,
                    activityData.intro,
                    activityData.coverUrl,
                    activityData.participantCount,
                    activityData.minParticipantCount,
                    activityId
                )
            }
            2 -> {
                // 费用 - 跳转到费用编辑页面
                EditActivityExpenseActivity.start(
                    this,
                    REQUEST_CODE_EXPENSE,
                    activityData.hasExpense,
                    activityData.expense,
                    activityData.expenseDesc,
                    activityData.hasExtraExpense,
                    activityData.extraExpenseDesc,
                    activityData.hasRefundPolicy,
                    activityData.refundPolicy
                )
            }
            3 -> {
                // 集合时间/地点 - 跳转到集合时间地点编辑页面
                EditActivityTimeActivity.start(
                    this,
                    REQUEST_CODE_TIME,
                    activityData.gatheringTime,
                    activityData.gatheringProvince,
                    activityData.gatheringCity,
                    activityData.gatheringDistrict,
                    activityData.gatheringAddress,
                    activityData.gatheringLatitude,
                    activityData.gatheringLongitude
                )
            }
            4 -> {
                // 图文详情 - 跳转到图文详情编辑页面
                EditActivityDetailActivity.start(this, REQUEST_CODE_DETAIL, activityData.details, activityId)
            }
            5 -> {
                // 行程安排 - 跳转到行程安排编辑页面
                EditActivitySchedulesActivity.start(this, REQUEST_CODE_SCHEDULE, activityData.schedules)
            }
            // Sections 6 to 10 share one plain text editor; the key string tells it which field is
            // being edited, and its result always comes back as result_content.
            6 -> {
                // 报名者要求
                EditActivityTextActivity.start(this, REQUEST_CODE_REQUIREMENTS, "requirements", activityData.requirements)
            }
            7 -> {
                // 注意事项
                EditActivityTextActivity.start(this, REQUEST_CODE_NOTES, "important_notes", activityData.importantNotes)
            }
            8 -> {
                // 装备建议
                EditActivityTextActivity.start(this, REQUEST_CODE_EQUIPMENT, "equipment", activityData.equipmentSuggestions)
            }
            9 -> {
                // 责任声明
                EditActivityTextActivity.start(this, REQUEST_CODE_RESPONSIBILITY, "responsibility", activityData.responsibilityStatement)
            }
            10 -> {
                // 活动提示
                EditActivityTextActivity.start(this, REQUEST_CODE_TIPS, "tips", activityData.activityTips)
            }
        }
    }
    
    /**
     * 校验表单必填项
     */
    private fun validateForm(): Boolean {
        // Checks run in a fixed order and only the first failing rule is reported, so the user
        // fixes one field at a time. minParticipantCount is checked last, so a form with every
        // other field filled but a minimum of 0 or 1 fails there.
        when {
            activityData.tagIds.isEmpty() -> {
                toast("请选择活动标签")
                return false
            }
            activityData.coverUrl.isEmpty() -> {
                toast("请上传活动封面")
                return false
            }
            activityData.title.isEmpty() -> {
                toast("请填写活动标题")
                return false
            }
            activityData.intro.isEmpty() -> {
                toast("请填写活动简介")
                return false
            }
            // participantCount is stored as a String and parsed here with toInt().
            activityData.participantCount.toInt() <= 0 -> {
                toast("请设置参团人数")
                return false
            }
            activityData.gatheringTime.isEmpty() -> {
                toast("请设置集合时间")
                return false
            }
            activityData.gatheringAddress.isEmpty() -> {
                toast("请设置集合地点")
                return false
            }
            activityData.details.isEmpty() -> {
                toast("请完善活动图文详情")
                return false
            }
            activityData.schedules.isEmpty() -> {
                toast("请完善活动日程安排")
                return false
            }
            // The minimum participant count must be at least 2.
            activityData.minParticipantCount < 2 -> {
                toast("最小参团人数错误")
                return false
            }
        }
        return true
    }
    
    /**
     * 提交活动
     */
    private fun submitActivity() {
        // Validation runs before the loading dialog, so an incomplete form shows only the field
        // toast.
        if (!validateForm()) {
            return
        }
        // Create mode says it is uploading, because new activities usually carry local media; the
        // request later hides this dialog in onEnd.
        showLoadingDialog(if (isEditMode) "提交中..." else "正在上传...")
        lifecycleScope.launch {
            try {
                // Throws IllegalStateException or an upload failure when a local file cannot be
                // read or sent; the catch below hides the dialog and shows the message, and no
                // request is made.
                ensureMediaUploaded()
                // Re-renders so the list shows the uploaded URLs that replaced local paths.
                updateUI()
                // Forced so the draft holds the remote URLs even if the form JSON equals the
                // baseline; if the request then fails, a restored draft does not need the local
                // files any more.
                saveDraftIfChanged(force = true)
                // Not a suspend call; it starts the HTTP request and returns, with the outcome
                // handled in its listeners.
                submitActivityRequest()
            } catch (e: Exception) {
                // Only covers failures before the request is sent; request errors are reported by
                // the listeners in submitActivityRequest.
                hideLoadingDialog()
                toast("上传失败: ${e.message}")
            }
        }
    }

    /**
     * Both branches send the same field set built from activityData; edit mode adds the id and
     * uses UpdateActivityApi, create mode adds the type and uses CreateActivityApi.
     */
    private fun submitActivityRequest() {
        val tags = activityData.tagIds
        val detailsRequest = buildDetailRequestItems(activityData.details)
        val schedulesRequest = buildScheduleRequestItems(activityData.schedules)
        // Boolean switches are sent as 1 or 0.
        val hasExpense = if (activityData.hasExpense) 1 else 0
        val hasExtraExpense = if (activityData.hasExtraExpense) 1 else 0
        val hasRefundPolicy = if (activityData.hasRefundPolicy) 1 else 0
        // Values behind a switched-off option are not sent as entered. Example: hasExpense false
        // with expense "58" sends expense "0" and an empty expense description; the form itself
        // keeps "58".
        val expense = if (activityData.hasExpense) activityData.expense else "0"
        val expenseDesc = if (activityData.hasExpense) activityData.expenseDesc else ""
        val extraExpenseDesc = if (activityData.hasExtraExpense) activityData.extraExpenseDesc else ""
        val refundPolicy = if (activityData.hasRefundPolicy) activityData.refundPolicy else ""
        // Requires both the edit flag and an id; otherwise it falls through to the create request
        // below.
        if (isEditMode && activityId != null) {
            EasyHttp.post(this)
                .api(
                    UpdateActivityApi().apply {
                        setId(activityId)
                        setTitle(activityData.title)
                        setIntro(activityData.intro)
                        setCoverUrl(activityData.coverUrl)
                        setParticipantCount(activityData.participantCount)
                        setMinParticipantCount(activityData.minParticipantCount)
                        setTags(tags)
                        setHasExpense(hasExpense)
                        setExpense(expense)
                        setExpenseDesc(expenseDesc)
                        setHasExtraExpense(hasExtraExpense)
                        setExtraExpenseDesc(extraExpenseDesc)
                        setHasRefundPolicy(hasRefundPolicy)
                        setRefundPolicy(refundPolicy)
                        setRequirements(activityData.requirements)
                        setImportantNotes(activityData.importantNotes)
                        setEquipmentSuggestions(activityData.equipmentSuggestions)
                        setResponsibilityStatement(activityData.responsibilityStatement)
                        setActivityTips(activityData.activityTips)
                        setDetails(detailsRequest)
                        setSchedules(schedulesRequest)
                        setGatheringTime(activityData.gatheringTime)
                        setGatheringPlaceProvince(activityData.gatheringProvince)
                        setGatheringPlaceCity(activityData.gatheringCity)
                        setGatheringPlaceDistrict(activityData.gatheringDistrict)
                        setGatheringPlaceAddress(activityData.gatheringAddress)
                        setGatheringPlaceLatitude(activityData.gatheringLatitude)
                        setGatheringPlaceLongitude(activityData.gatheringLongitude)
                        build()
                    }
                )
                .request(object : OnHttpListener<HttpData<ActivityCreateResultBean>> {
                    override fun onSucceed(result: HttpData<ActivityCreateResultBean>?) {
                        val resultData = result?.getData()
                        // Counted as success when the wrapper reports success or the payload's
                        // success flag is true; otherwise the server message is shown, or a
                        // generic failure text when it is absent.
                        if (result?.succeed() == true || resultData?.success == true) {
                            ActCacheManager.clearDraft(activityId)
                            // Clearing the baseline before finish() stops the onPause that follows
                            // from writing the submitted form back as a draft.
                            draftBaselineJson = null
                            toast("修改成功")
                            finish()
                            return
                        }
                        toast(result?.getMessage() ?: "修改失败")
                    }

                    override fun onFail(e: Exception?) {
                        toast("修改失败")
                    }

                    // onEnd hides the loading dialog after success and failure alike, so the
                    // success and failure branches do not hide it themselves.
                    override fun onEnd(call: Call?) {
                        hideLoadingDialog()
                    }
                })
            return
        }

        EasyHttp.post(this)
            .api(
                CreateActivityApi().apply {
                    // New activities are always created with DEFAULT_ACTIVITY_TYPE; the update
                    // request sends no type.
                    setType(DEFAULT_ACTIVITY_TYPE)
                    setTitle(activityData.title)
                    setIntro(activityData.intro)
                    setCoverUrl(activityData.coverUrl)
                    setParticipantCount(activityData.participantCount)
                    setMinParticipantCount(activityData.minParticipantCount)
                    setTags(tags)
                    setHasExpense(hasExpense)
                    setExpense(expense)
                    setExpenseDesc(expenseDesc)
                    setHasExtraExpense(hasExtraExpense)
                    setExtraExpenseDesc(extraExpenseDesc)
                    setHasRefundPolicy(hasRefundPolicy)
                    setRefundPolicy(refundPolicy)
                    setRequirements(activityData.requirements)
                    setImportantNotes(activityData.importantNotes)
                    setEquipmentSuggestions(activityData.equipmentSuggestions)
                    setResponsibilityStatement(activityData.responsibilityStatement)
                    setActivityTips(activityData.activityTips)
                    setDetails(detailsRequest)
                    setSchedules(schedulesRequest)
                    setGatheringTime(activityData.gatheringTime)
                    setGatheringPlaceProvince(activityData.gatheringProvince)
                    setGatheringPlaceCity(activityData.gatheringCity)
                    setGatheringPlaceDistrict(activityData.gatheringDistrict)
                    setGatheringPlaceAddress(activityData.gatheringAddress)
                    setGatheringPlaceLatitude(activityData.gatheringLatitude)
                    setGatheringPlaceLongitude(activityData.gatheringLongitude)
                    build()
                }
            )
            .request(object : OnHttpListener<HttpData<ActivityCreateResultBean>> {
                // Same success rule as the update branch, but the draft is cleared under the null
                // key used for new activities.
                override fun onSucceed(result: HttpData<ActivityCreateResultBean>?) {
                    val data = result?.getData()
                    if (result?.succeed() == true || data?.success == true) {
                        ActCacheManager.clearDraft(null)
                        draftBaselineJson = null
                        toast("发布成功")
                        finish()
                        return
                    }
                    toast(result?.getMessage() ?: "发布失败")
                }

                override fun onFail(e: Exception?) {
                    toast("发布失败")
                }

                override fun onEnd(call: Call?) {
                    hideLoadingDialog()
                }
            })
    }

    /**
     * Result of migrateDraftMediaForPicker: the cleaned form plus how many media references were
     * dropped or cleared, which restoreDraftData uses for the toast and to decide whether to
     * resave.
     */
    internal data class DraftMediaMigrationResult(
        val data: ActivityFormData,
        val removedCount: Int
    )

    private fun isRemoteUrl(value: String): Boolean {
        return value.startsWith("http://") || value.startsWith("https://")
    }

    /**
     * Runs on Dispatchers.IO during draft restore and keeps remote URLs as they are. Local
     * references are resolved to absolute file paths; any that cannot be resolved are dropped. A
     * dead cover becomes "", a dead image or video item is removed from details, and a dead video
     * cover is cleared while the video stays. Each of these adds 1 to removedCount; text and other
     * types pass through.
     */
    internal fun migrateDraftMediaForPicker(data: ActivityFormData): DraftMediaMigrationResult {
        var removed = 0
        var coverUrl: String = data.coverUrl
        // An empty cover is left alone and not counted.
        if (coverUrl.isNotEmpty() && !isRemoteUrl(coverUrl)) {
            val local = prepareLocalPathOrNull(coverUrl, required = false)
            coverUrl = if (local.isNullOrEmpty()) {
                removed++
                ""
            } else {
                local
            }
        }
        // mapNotNull removes the details for which the branches below return null, so list
        // positions can shift after a restore.
        val details = data.details.mapNotNull { detail ->
            when (detail.type) {
                1 -> {
                    val imageUrl = detail.image_url ?: detail.image
                    // image_url is preferred over image; both are set to the same resolved path so
                    // either field reads the same afterwards.
                    if (!imageUrl.isNullOrEmpty() && !isRemoteUrl(imageUrl)) {
                        val local = prepareLocalPathOrNull(imageUrl, required = false)
                        if (local.isNullOrEmpty()) {
                            removed++
                            null
                        } else {
                            detail.copy(image = local, image_url = local)
                        }
                    } else {
                        detail
                    }
                }
                2 -> {
                    val videoUrl = detail.video_url ?: detail.video
                    if (!videoUrl.isNullOrEmpty() && !isRemoteUrl(videoUrl)) {
                        val local = prepareLocalPathOrNull(videoUrl, required = false)
                        if (local.isNullOrEmpty()) {
                            removed++
                            null
                        } else {
                            // The cover is checked only after the video itself resolved; a missing
                            // cover counts as removed but keeps the video item, and upload can
                            // later take a first frame as its cover.
                            var migrated = detail.copy(video_url = local, video = local)
                            val coverPath = detail.cover_url ?: detail.video_cover
                            if (!coverPath.isNullOrEmpty() && !isRemoteUrl(coverPath)) {
                                val coverLocal = prepareLocalPathOrNull(coverPath, required = false)
                                migrated = if (coverLocal.isNullOrEmpty()) {
                                    removed++
                                    migrated.copy(cover_url = "", video_cover = "")
                                } else {
                                    migrated.copy(cover_url = coverLocal, video_cover = coverLocal)
                                }
                            }
                            migrated
                        }
                    } else {
                        detail
                    }
                }
                else -> detail
            }
        }
        // copy keeps every other field, but details is a new list, so the caller must assign data
        // back to activityData to see it.
        return DraftMediaMigrationResult(
            data = data.copy(coverUrl = coverUrl, details = details),
            removedCount = removed
        )
    }

    private fun prepareLocalPathOrNull(
        pathOrUri: String,
        required: Boolean,
        requiredMessage: String? = null
    ): String? {
        if (pathOrUri.isEmpty() || isRemoteUrl(pathOrUri)) {
            return pathOrUri
        }
        return when {
            // The existence of the file returned by uriToFile is not checked here, only that a
            // file came back.
            pathOrUri.startsWith("content://") -> {
                val uri = Uri.parse(pathOrUri)
                val file = AppUtils.uriToFile(this, uri)
                    ?: if (required) {
                        throw IllegalStateException(
                            requiredMessage ?: if (pathOrUri.startsWith("content://media/picker/")) {
                                "选中的媒体已失效，请重新选择"
                            } else {
                                "无法读取选中的媒体文件"
                            }
                        )
                    } else {
                        return null
                    }
                file.absolutePath
            }
            // Uri.parse(...).path strips the scheme; a URI with no path is handled like a missing
            // file.
            pathOrUri.startsWith("file://") -> {
                val file = Uri.parse(pathOrUri).path?.let { File(it) }
                when {
                    file == null || !file.exists() -> {
                        if (required) {
                            throw IllegalStateException(
                                requiredMessage ?: "无法读取选中的媒体文件"
                            )
                        }
                        return null
                    }
                    else -> file.absolutePath
                }
            }
            else -> {
                // Anything without a recognised scheme is taken as a plain file system path.
                val file = File(pathOrUri)
                if (!file.exists()) {
                    if (required) {
                        throw IllegalStateException(
                            requiredMessage ?: "无法读取选中的媒体文件"
                        )
                    }
                    return null
                }
                file.absolutePath
            }
        }
    }

    private fun isUploadTempCacheFile(file: File): Boolean {
        val cachePrefix = cacheDir.absolutePath + File.separator
        return file.name.startsWith("upload_") && file.absolutePath.startsWith(cachePrefix)
    }

    private fun resolveToFile(pathOrUri: String): Pair<File, Boolean> {
        return when {
            pathOrUri.startsWith("content://") -> {
                val uri = Uri.parse(pathOrUri)
                val file = AppUtils.uriToFile(this, uri)
                    ?: throw IllegalStateException(
                        if (pathOrUri.startsWith("content://media/picker/")) {
                            "选中的媒体已失效，请重新选择"
                        } else {
                            "无法读取选中的媒体文件"
                        }
                    )
                file to true
            }
            pathOrUri.startsWith("file://") -> {
                val path = Uri.parse(pathOrUri).path
                    ?: throw IllegalStateException("无法读取选中的媒体文件")
                val file = File(path)
                // Existence is not checked here; it was checked earlier by
                // prepareLocalMediaOrThrow.
                file to isUploadTempCacheFile(file)
            }
            else -> {
                val file = File(pathOrUri)
                file to isUploadTempCacheFile(file)
            }
        }
    }

    /**
     * First upload stage: every local cover, image and video must still be readable, or an
     * IllegalStateException with a section-specific message stops the submit before anything is
     * uploaded. Resolved paths are written back into activityData. A video's own cover is optional
     * and cleared when unreadable.
     */
    private suspend fun prepareLocalMediaOrThrow() {
        val coverUrl = activityData.coverUrl
        if (coverUrl.isNotEmpty() && !isRemoteUrl(coverUrl)) {
            val local = withContext(Dispatchers.IO) {
                // required = true means this either returns a path or throws; the null checks
                // after it only cover empty input.
                prepareLocalPathOrNull(coverUrl, required = true, requiredMessage = "封面已失效，请重新选择")
            }
            if (!local.isNullOrEmpty()) {
                activityData.coverUrl = local
            }
        }
        // Nothing more to check when there are no details; this only skips the second stage.
        if (activityData.details.isEmpty()) return
        val updatedDetails = withContext(Dispatchers.IO) {
            activityData.details.map { detail ->
                when (detail.type) {
                    1 -> {
                        val imageUrl = detail.image_url ?: detail.image
                        if (!imageUrl.isNullOrEmpty() && !isRemoteUrl(imageUrl)) {
                            val local = prepareLocalPathOrNull(
                                imageUrl,
                                required = true,
                                requiredMessage = "图文详情中的图片已失效，请重新选择"
                            )
                            if (local != null) detail.copy(image = local, image_url = local) else detail
                        } else {
                            detail
                        }
                    }
                    2 -> {
                        val videoUrl = detail.video_url ?: detail.video
                        if (!videoUrl.isNullOrEmpty() && !isRemoteUrl(videoUrl)) {
                            val local = prepareLocalPathOrNull(
                                videoUrl,
                                required = true,
                                requiredMessage = "图文详情中的视频已失效，请重新选择"
                            )
                            if (local != null) {
                                var updated = detail.copy(video_url = local, video = local)
                                val coverPath = detail.cover_url ?: detail.video_cover
                                if (!coverPath.isNullOrEmpty() && !isRemoteUrl(coverPath)) {
                                    // A missing video cover is not fatal: it is cleared here, and
                                    // migrateVideoDetail then extracts a first frame instead.
                                    val coverLocal = prepareLocalPathOrNull(coverPath, required = false)
                                    updated = if (!coverLocal.isNullOrEmpty()) {
                                        updated.copy(cover_url = coverLocal, video_cover = coverLocal)
                                    } else {
                                        updated.copy(cover_url = "", video_cover = "")
                                    }
                                }
                                updated
                            } else {
                                detail
                            }
                        } else {
                            detail
                        }
                    }
                    else -> detail
                }
            }
        }
        activityData.details = updatedDetails
    }

    /**
     * Uploads cover, detail images and detail videos one at a time, replacing each local reference
     * with the returned URL. The cover URL is written back before the details are processed, so if
     * a detail upload throws, the cover is already remote and is not uploaded again on retry,
     * while details keep their local paths.
     */
    private suspend fun ensureMediaUploaded() {
        // Validation and path normalisation must come first so the upload stage below works with
        // absolute file paths.
        prepareLocalMediaOrThrow()
        var coverUrl = activityData.coverUrl
        if (coverUrl.isNotEmpty() && !isRemoteUrl(coverUrl)) {
            // File resolution runs on Dispatchers.IO; the upload itself is callback based and
            // suspends without blocking.
            val (file, isTemp) = withContext(Dispatchers.IO) { resolveToFile(coverUrl) }
            coverUrl = uploadImageSuspend(file)
            // The cover's temporary copy is deleted right after its upload, while detail copies
            // are collected and deleted at the end.
            if (isTemp) {
                runCatching { file.delete() }
            }
            activityData.coverUrl = coverUrl
        }
        // With no details the upload ends after the cover.
        if (activityData.details.isEmpty()) return
        val uploadedTempFiles = mutableListOf<File>()
        // map is inline, so the suspend uploads inside it run in list order, each waiting for the
        // previous one.
        val updatedDetails = activityData.details.map { detail ->
            when (detail.type) {
                1 -> {
                    val imageUrl = detail.image_url ?: detail.image
                    if (!imageUrl.isNullOrEmpty() && !isRemoteUrl(imageUrl)) {
                        val (file, isTemp) = withContext(Dispatchers.IO) { resolveToFile(imageUrl) }
                        val uploadedUrl = uploadImageSuspend(file)
                        if (isTemp) {
                            uploadedTempFiles.add(file)
                        }
                        detail.copy(image = uploadedUrl, image_url = uploadedUrl)
                    } else {
                        detail
                    }
                }
                2 -> migrateVideoDetail(detail)
                else -> detail
            }
        }
        activityData.details = updatedDetails
        // Deletion errors are swallowed; a leftover cache file does not fail the submit.
        uploadedTempFiles.forEach { runCatching { it.delete() } }
    }

    /**
     * Uploads a local video item. The cover is settled first: a remote cover is kept, a local
     * cover is uploaded, and with no cover the first frame is extracted and uploaded, with "" if
     * that fails. The video is uploaded afterwards. Both the cover and the video end up written
     * into both of their duplicate field pairs.
     */
    private suspend fun migrateVideoDetail(detail: ActivityDetailItemBean): ActivityDetailItemBean {
        val videoUrl = detail.video_url ?: detail.video
        if (videoUrl.isNullOrEmpty() || isRemoteUrl(videoUrl)) {
            return detail
        }
        val coverRef = detail.cover_url ?: detail.video_cover
        // coverRef is read from cover_url first, then video_cover.
        val coverUrl = when {
            !coverRef.isNullOrEmpty() && isRemoteUrl(coverRef) -> coverRef
            !coverRef.isNullOrEmpty() -> {
                val (coverFile, isTemp) = withContext(Dispatchers.IO) { resolveToFile(coverRef) }
                val uploaded = uploadImageSuspend(coverFile)
                // Besides normal temp copies, frames generated earlier by createVideoCoverFile
                // carry the activity_video_cover_ prefix and are deleted once uploaded.
                if (isTemp || coverFile.name.startsWith("activity_video_cover_")) {
                    runCatching { coverFile.delete() }
                }
                uploaded
            }
            else -> {
                // 没有封面时截取视频首帧作为封面
                val coverFile = withContext(Dispatchers.IO) { createVideoCoverFile(videoUrl) }
                if (coverFile != null) {
                    val uploaded = uploadImageSuspend(coverFile)
                    runCatching { coverFile.delete() }
                    uploaded
                } else {
                    ""
                }
            }
        }
        // The video is uploaded after its cover, so an exception from the cover upload prevents
        // the larger video upload from starting.
        val (videoFile, isTemp) = withContext(Dispatchers.IO) { resolveToFile(videoUrl) }
        val uploadedVideoUrl = uploadVideoSuspend(videoFile)
        if (isTemp) {
            runCatching { videoFile.delete() }
        }
        return detail.copy(
            cover_url = coverUrl,
            video_cover = coverUrl,
            video_url = uploadedVideoUrl,
            video = uploadedVideoUrl
        )
    }

    /**
     * Turns QiniuUploadManager's success and failure callbacks into a suspend call; the URL passed
     * to the success callback becomes the return value, and a failure is thrown to the caller,
     * ending up in submitActivity's catch.
     */
    private suspend fun uploadImageSuspend(file: File): String =
        suspendCancellableCoroutine { cont ->
            QiniuUploadManager.uploadImage(
                this,
                file,
                folderName = "activity",
                successListener = { url -> cont.resume(url) },
                failureListener = { e -> cont.resumeWithException(e) }
            )
        }

    /**
     * Same bridge as uploadImageSuspend, for videos, using the same "activity" folder name.
     */
    private suspend fun uploadVideoSuspend(file: File): String =
        suspendCancellableCoroutine { cont ->
            QiniuUploadManager.uploadVideo(
                this,
                file,
                folderName = "activity",
                successListener = { url -> cont.resume(url) },
                failureListener = { e -> cont.resumeWithException(e) }
            )
        }

    /**
     * Extracts a frame near the start of a local video and writes it as a JPEG into cacheDir. Any
     * exception, or a missing frame, gives null, and the caller then uses an empty cover.
     */
    private fun createVideoCoverFile(videoPathOrUri: String): File? {
        return try {
            val retriever = MediaMetadataRetriever()
            try {
                when {
                    videoPathOrUri.startsWith("content://") -> {
                        retriever.setDataSource(this, Uri.parse(videoPathOrUri))
                    }
                    videoPathOrUri.startsWith("file://") -> {
                        retriever.setDataSource(Uri.parse(videoPathOrUri).path)
                    }
                    else -> {
                        retriever.setDataSource(videoPathOrUri)
                    }
                }
                // OPTION_CLOSEST_SYNC takes the sync frame closest to time 0, which avoids
                // decoding up to an exact timestamp.
                val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: return null
                // The timestamped name avoids clashes between several videos in one submit, and
                // the prefix lets migrateVideoDetail recognise and delete these files.
                val coverFile = File(cacheDir, "activity_video_cover_${System.currentTimeMillis()}.jpg")
                coverFile.outputStream().use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                }
                coverFile
            } finally {
                // release() runs on every path, including the early return when no frame is
                // available.
                retriever.release()
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun buildDetailRequestItems(details: List<ActivityDetailItemBean>): List<ActivityDetailRequestItem> {
        return details.mapNotNull { item ->
            when (item.type) {
                0 -> {
                    val content = item.content?.trim().orEmpty()
                    if (content.isEmpty()) {
                        null
                    } else {
                        ActivityDetailRequestItem(
                            type = 0,
                            title = item.title ?: "",
                            content = content
                        )
                    }
                }
                1 -> {
                    // Here image is preferred over image_url, the reverse of the upload code;
                    // after upload both hold the same URL for media that was local.
                    val imageUrl = item.image ?: item.image_url
                    if (imageUrl.isNullOrEmpty()) {
                        null
                    } else {
                        ActivityDetailRequestItem(
                            type = 1,
                            title = item.title ?: "",
                            caption = item.caption ?: "",
                            image = imageUrl,
                            image_width = item.image_width,
                            image_height = item.image_height
                        )
                    }
                }
                2 -> {
                    // The video cover falls back from video_cover to cover_url and may be an empty
                    // string when no frame could be made.
                    val videoUrl = item.video ?: item.video_url
                    if (videoUrl.isNullOrEmpty()) {
                        null
                    } else {
                        ActivityDetailRequestItem(
                            type = 2,
                            title = item.title ?: "",
                            caption = item.caption ?: "",
                            video = videoUrl,
                            video_cover = item.video_cover ?: item.cover_url,
                            image_width = item.image_width,
                            image_height = item.image_height
                        )
                    }
                }
                else -> null
            }
        }
    }

    /**
     * Schedule entries whose trimmed content is empty are left out, so an untouched schedule row
     * is not sent; titles default to "".
     */
    private fun buildScheduleRequestItems(schedules: List<ActivityScheduleBean>): List<ActivityScheduleRequestItem> {
        return schedules.mapNotNull { item ->
            val content = item.content?.trim().orEmpty()
            if (content.isEmpty()) {
                null
            } else {
                ActivityScheduleRequestItem(
                    title = item.title ?: "",
                    content = content
                )
            }
        }
    }

    /**
     * Preview receives the form as is, including local media references when nothing has been
     * uploaded yet; tag ids and coordinates are not passed.
     */
    private fun buildPreviewData(): ActivityPreviewActivity.ActivityPreviewData {
        return ActivityPreviewActivity.ActivityPreviewData(
            title = activityData.title,
            intro = activityData.intro,
            coverUrl = activityData.coverUrl,
            participantCount = activityData.participantCount,
            minParticipantCount = activityData.minParticipantCount,
            tagNames = activityData.tagNames,
            hasExpense = activityData.hasExpense,
            expense = activityData.expense,
            expenseDesc = activityData.expenseDesc,
            hasExtraExpense = activityData.hasExtraExpense,
            extraExpenseDesc = activityData.extraExpenseDesc,
            hasRefundPolicy = activityData.hasRefundPolicy,
            refundPolicy = activityData.refundPolicy,
            details = activityData.details,
            schedules = activityData.schedules,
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
    
    /**
     * 处理子页面返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled editors or results without data change nothing, so the form and draft stay as
        // they were.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_CODE_BASIC -> {
                    // 基本信息
                    activityData.title = data.getStringExtra("result_title") ?: ""
                    activityData.intro = data.getStringExtra("result_intro") ?: ""
                    activityData.coverUrl = data.getStringExtra("result_cover_url") ?: ""
                    // The basic editor returns counts as Int, while participantCount is kept as a
                    // String.
                    activityData.participantCount = data.getIntExtra("result_participant_count", 0).toString()
                    activityData.minParticipantCount = data.getIntExtra("result_min_participant_count", 0)
                }
                REQUEST_CODE_TAG -> {
                    // 标签
                    activityData.tagIds = data.getIntegerArrayListExtra("result_selected_ids") ?: emptyList()
                    // Names are cleared only when no ids come back; a non-empty name list replaces
                    // them, and otherwise the previous names stay.
                    if (activityData.tagIds.isEmpty()) {
                        activityData.tagNames = emptyList()
                    }
                    data.getStringArrayListExtra("result_selected_names")?.let {
                        if (it.isNotEmpty()) {
                            activityData.tagNames = it
                        }
                    }
                }
                REQUEST_CODE_EXPENSE -> {
                    // 费用
                    activityData.hasExpense = data.getBooleanExtra("result_has_expense", false)
                    activityData.expense = data.getStringExtra("result_expense") ?: ""
                    activityData.expenseDesc = data.getStringExtra("result_expense_desc") ?: ""
                    activityData.hasExtraExpense = data.getBooleanExtra("result_has_extra_expense", false)
                    activityData.extraExpenseDesc = data.getStringExtra("result_extra_expense_desc") ?: ""
                    activityData.hasRefundPolicy = data.getBooleanExtra("result_has_refund_policy", false)
                    activityData.refundPolicy = data.getStringExtra("result_refund_policy") ?: ""
                }
                REQUEST_CODE_DETAIL -> {
                    // 图文详情
                    val detailsJson = data.getStringExtra("result_details") ?: "[]"
                    // When the JSON cannot be parsed, the exception is printed and the previous
                    // details are kept.
                    try {
                        val type = object : TypeToken<List<ActivityDetailItemBean>>() {}.type
                        activityData.details = Gson().fromJson<List<ActivityDetailItemBean>>(detailsJson, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                REQUEST_CODE_SCHEDULE -> {
                    // 行程安排
                    val schedulesJson = data.getStringExtra("result_schedules") ?: "[]"
                    try {
                        val type = object : TypeToken<List<ActivityScheduleBean>>() {}.type
                        activityData.schedules = Gson().fromJson<List<ActivityScheduleBean>>(schedulesJson, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                REQUEST_CODE_TIME -> {
                    // 集合时间/地点
                    activityData.gatheringTime = data.getStringExtra("result_gathering_time") ?: ""
                    activityData.gatheringProvince = data.getStringExtra("result_province") ?: ""
                    activityData.gatheringCity = data.getStringExtra("result_city") ?: ""
                    activityData.gatheringDistrict = data.getStringExtra("result_district") ?: ""
                    activityData.gatheringAddress = data.getStringExtra("result_address") ?: ""
                    // Coordinates are replaced only when the editor sent them, so a time-only
                    // change keeps the earlier location.
                    if (data.hasExtra("result_latitude")) {
                        activityData.gatheringLatitude = data.getDoubleExtra("result_latitude", 0.0)
                    }
                    if (data.hasExtra("result_longitude")) {
                        activityData.gatheringLongitude = data.getDoubleExtra("result_longitude", 0.0)
                    }
                }
                REQUEST_CODE_REQUIREMENTS -> {
                    // 报名者要求
                    activityData.requirements = data.getStringExtra("result_content") ?: ""
                }
                REQUEST_CODE_NOTES -> {
                    // 注意事项
                    activityData.importantNotes = data.getStringExtra("result_content") ?: ""
                }
                REQUEST_CODE_EQUIPMENT -> {
                    // 装备建议
                    activityData.equipmentSuggestions = data.getStringExtra("result_content") ?: ""
                }
                REQUEST_CODE_RESPONSIBILITY -> {
                    // 责任声明
                    activityData.responsibilityStatement = data.getStringExtra("result_content") ?: ""
                }
                REQUEST_CODE_TIPS -> {
                    // 活动提示
                    activityData.activityTips = data.getStringExtra("result_content") ?: ""
                }
                REQUEST_CODE_AI_PLAN -> {
                    // Missing text fields keep their current values, but missing details or
                    // schedules fall back to "[]" and replace the existing lists with empty ones.
                    activityData.title = data.getStringExtra("result_ai_plan_title") ?: activityData.title
                    activityData.intro = data.getStringExtra("result_ai_plan_intro") ?: activityData.intro
                    activityData.importantNotes = data.getStringExtra("result_ai_plan_important_notes") ?: activityData.importantNotes
                    activityData.equipmentSuggestions =
                        data.getStringExtra("result_ai_plan_equipment_suggestions") ?: activityData.equipmentSuggestions
                    val detailsJson = data.getStringExtra("result_ai_plan_details") ?: "[]"
                    try {
                        val type = object : TypeToken<List<ActivityDetailItemBean>>() {}.type
                        activityData.details = Gson().fromJson<List<ActivityDetailItemBean>>(detailsJson, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val schedulesJson = data.getStringExtra("result_ai_plan_schedules") ?: "[]"
                    try {
                        val type = object : TypeToken<List<ActivityScheduleBean>>() {}.type
                        activityData.schedules = Gson().fromJson<List<ActivityScheduleBean>>(schedulesJson, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Applied after every successful editor result: re-render, then save the draft if the
            // form now differs from the baseline.
            updateUI()
            saveDraftIfChanged()
        }
    }

    /**
     * Saves the draft on every pause, such as when an editor screen opens or the app goes to the
     * background, unless no baseline exists yet.
     */
    override fun onPause() {
        super.onPause()
        saveDraftIfChanged()
    }
    
    /**
     * 左侧菜单数据
     */
    private data class SectionItem(val title: String, val sectionIndex: Int)
    
    /**
     * The sectionIndex values must match the content adapter's section numbering and the cases in
     * handleSectionEdit. The list is created when the activity object is constructed, so it is
     * ready before initView runs setupMenu.
     */
    private val sectionItems = listOf(
        SectionItem("标签", 0),
        SectionItem("基本信息", 1),
        SectionItem("费用", 2),
        SectionItem("集合时间/地点", 3),
        SectionItem("图文详情", 4),
        SectionItem("行程安排", 5),
        SectionItem("参团要求", 6),
        SectionItem("注意事项", 7),
        SectionItem("装备建议", 8),
        SectionItem("责任声明", 9),
        SectionItem("活动提示", 10)
    )
    
    /**
     * 表单数据类
     */
    data class ActivityFormData(
        var title: String = "",
        var intro: String = "",
        var coverUrl: String = "",
        var participantCount: String = "0",
        var minParticipantCount: Int = 0,
        var tagIds: List<Int> = emptyList(),
        var tagNames: List<String> = emptyList(),
        var hasExpense: Boolean = false,
        var expense: String = "",
        var expenseDesc: String = "",
        var hasExtraExpense: Boolean = false,
        var extraExpenseDesc: String = "",
        var hasRefundPolicy: Boolean = false,
        var refundPolicy: String = "",
        var requirements: String = "",
        var importantNotes: String = "",
        var equipmentSuggestions: String = "",
        var responsibilityStatement: String = "",
        var activityTips: String = "",
        var details: List<ActivityDetailItemBean> = emptyList(),
        var schedules: List<ActivityScheduleBean> = emptyList(),
        var gatheringTime: String = "",
        var gatheringProvince: String = "",
        var gatheringCity: String = "",
        var gatheringDistrict: String = "",
        var gatheringAddress: String = "",
        var gatheringLatitude: Double? = null,
        var gatheringLongitude: Double? = null
    ) {
        companion object {
            /**
             * Maps the server detail into form fields with empty or zero defaults for nulls. Tags
             * with a null id or a null name are dropped separately, so tagIds and tagNames can end
             * up with different lengths.
             */
            fun fromBean(bean: ActivityDetailBean): ActivityFormData {
                return ActivityFormData(
                    title = bean.title ?: "",
                    intro = bean.intro ?: "",
                    coverUrl = bean.cover_url ?: "",
                    participantCount = (bean.participant_count ?: 0).toString(),
                    minParticipantCount = bean.min_participant_count ?: 0,
                    tagIds = bean.tags?.mapNotNull { it.id } ?: emptyList(),
                    tagNames = bean.tags?.mapNotNull { it.name } ?: emptyList(),
                    hasExpense = bean.has_expense ?: false,
                    expense = bean.expense ?: "",
                    expenseDesc = bean.expense_desc ?: "",
                    hasExtraExpense = bean.has_extra_expense ?: false,
                    extraExpenseDesc = bean.extra_expense_desc ?: "",
                    hasRefundPolicy = bean.has_refund_policy ?: false,
                    refundPolicy = bean.refund_policy ?: "",
                    requirements = bean.requirements ?: "",
                    importantNotes = bean.important_notes ?: "",
                    equipmentSuggestions = bean.equipment_suggestions ?: "",
                    responsibilityStatement = bean.responsibility_statement ?: "",
                    activityTips = bean.activity_tips ?: "",
                    details = bean.details ?: emptyList(),
                    schedules = bean.schedules ?: emptyList(),
                    gatheringTime = bean.gathering_time ?: "",
                    gatheringProvince = bean.gathering_place_province ?: "",
                    gatheringCity = bean.gathering_place_city ?: "",
                    gatheringDistrict = bean.gathering_place_district ?: "",
                    gatheringAddress = bean.gathering_place_address ?: "",
                    gatheringLatitude = bean.gathering_place_latitude,
                    gatheringLongitude = bean.gathering_place_longitude
                )
            }
        }
    }
}
