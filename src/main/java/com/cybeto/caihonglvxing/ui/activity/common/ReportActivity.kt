/*
 * Builds a report screen for a user, a post, a comment or a chat message. The start methods put
 * the report type and a small parcelable copy of the target into the Intent, initData reads them
 * back, and submitReport turns the chosen reason, optional supplement text and optional image into
 * a CreateReportApi request. Reason buttons and the image picker only change two fields,
 * selectedReasonIndex and selectedImagePath, which submitReport reads when the title bar's right
 * action is tapped. With an image the steps run in a fixed order: upload, then realSubmitReport
 * with the returned URL, then a success dialog that finishes the activity.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.common.CreateReportApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostCommentsApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostDetailApi
import com.cybeto.caihonglvxing.http.api.user.GetUserApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.account.ReportRecordActivity
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

/**
 * @desc   : 统一举报页面
 */
class ReportActivity : AppActivity() {

    /**
     * Entry points and Intent keys; each start variant writes exactly the keys that the matching
     * branch of initData reads back.
     */
    companion object {
        // 举报类型常量
        const val TYPE_USER = 1 // 用户
        /**
         * The type value is sent as-is to the server via setType, so these numbers must match what
         * the report API expects.
         */
        const val TYPE_POST = 2 // 动态
        const val TYPE_COMMENT = 3 // 评论
        const val TYPE_CHAT = 4 // 聊天记录

        /**
         * Private keys keep callers on the start methods instead of building the Intent by hand.
         */
        private const val INTENT_KEY_REPORT_TYPE = "report_type"
        private const val INTENT_KEY_USER_BEAN = "user_bean"
        private const val INTENT_KEY_POST_BEAN = "post_bean"
        private const val INTENT_KEY_COMMENT_BEAN = "comment_bean"
        private const val INTENT_KEY_CHAT_MESSAGE_ID = "chat_message_id"
        private const val INTENT_KEY_CHAT_CONVERSATION_ID = "chat_conversation_id"
        private const val INTENT_KEY_CHAT_TARGET_USER_ID = "chat_target_user_id"

        /**
         * Wraps the user bean in SerializableUserBean so only id, username and avatar are put into
         * the Intent, not the whole API bean.
         */
        fun start(context: Context, userBean: GetUserApi.Bean) {
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra(INTENT_KEY_REPORT_TYPE, TYPE_USER)
            intent.putExtra(INTENT_KEY_USER_BEAN, SerializableUserBean.from(userBean))
            context.startActivity(intent)
        }

        /**
         * Post reports carry the post id and author id; both are later turned into strings for the
         * request.
         */
        fun start(context: Context, postBean: GetPostDetailApi.Bean) {
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra(INTENT_KEY_REPORT_TYPE, TYPE_POST)
            intent.putExtra(INTENT_KEY_POST_BEAN, SerializablePostBean.from(postBean))
            context.startActivity(intent)
        }

        /**
         * Comment reports carry the comment id and author id; post_id is stored but submitReport
         * does not read it.
         */
        fun start(context: Context, commentBean: GetPostCommentsApi.Bean) {
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra(INTENT_KEY_REPORT_TYPE, TYPE_COMMENT)
            intent.putExtra(INTENT_KEY_COMMENT_BEAN, SerializableCommentBean.from(commentBean))
            context.startActivity(intent)
        }

        /**
         * Chat reports send raw ids instead of a bean; any of them may be null, and a null
         * messageId makes realSubmitReport reject the submit with a toast.
         */
        fun startChat(
            context: Context,
            messageId: String?,
            conversationId: String?,
            targetUserId: String?
        ) {
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra(INTENT_KEY_REPORT_TYPE, TYPE_CHAT)
            intent.putExtra(INTENT_KEY_CHAT_MESSAGE_ID, messageId)
            intent.putExtra(INTENT_KEY_CHAT_CONVERSATION_ID, conversationId)
            intent.putExtra(INTENT_KEY_CHAT_TARGET_USER_ID, targetUserId)
            context.startActivity(intent)
        }
    }

    /**
     * Stays 0 if the Intent has no type; then no initData branch matches, every target field stays
     * null and submitting ends with the empty-target-ID toast.
     */
    private var reportType: Int = 0
    /**
     * Only the field matching reportType is filled; the other bean and chat fields stay null for
     * the life of the screen.
     */
    private var userBean: SerializableUserBean? = null
    private var postBean: SerializablePostBean? = null
    private var commentBean: SerializableCommentBean? = null
    /**
     * Used both as the target ID and as the message ID when reportType is TYPE_CHAT.
     */
    private var chatMessageId: String? = null
    private var chatConversationId: String? = null
    private var chatTargetUserId: String? = null

    /**
     * The eight reason buttons are nullable and looked up lazily, so every use goes through a safe
     * call.
     */
    private val btnReason1: TextView? by lazyFindViewById(R.id.btn_reason_1)
    private val btnReason2: TextView? by lazyFindViewById(R.id.btn_reason_2)
    private val btnReason3: TextView? by lazyFindViewById(R.id.btn_reason_3)
    private val btnReason4: TextView? by lazyFindViewById(R.id.btn_reason_4)
    private val btnReason5: TextView? by lazyFindViewById(R.id.btn_reason_5)
    private val btnReason6: TextView? by lazyFindViewById(R.id.btn_reason_6)
    private val btnReason7: TextView? by lazyFindViewById(R.id.btn_reason_7)
    private val btnReason8: TextView? by lazyFindViewById(R.id.btn_reason_8)
    /**
     * Its text is trimmed at submit time and sent as the description, or as null when empty.
     */
    private val etSupplement: EditText? by lazyFindViewById(R.id.et_supplement)
    private val btnSelectImage: ImageView? by lazyFindViewById(R.id.btn_select_image)
    /**
     * The selected image preview, the add button and the delete icon are toggled together, so
     * exactly one of preview or add button is shown while an image path is set.
     */
    private val ivSelectedImage: ImageView? by lazyFindViewById(R.id.iv_selected_image)
    private val ivDeleteImage: ImageView? by lazyFindViewById(R.id.iv_delete_image)

    // 配置数据（8个举报原因）
    private val reasonArr = arrayOf(
        "垃圾广告",  // 0
        "骚扰谩骂",  // 1
        "色情低俗",  // 2
        "违法信息",  // 3
        "欺诈诈骗",  // 4
        "侵犯隐私",  // 5
        "版权问题",  // 6
        "其他原因"   // 7
    )

    /**
     * Index i in this list lines up with reasonArr[i], so the index stored in selectedReasonIndex
     * selects both the button and the reason text.
     */
    private val reasonButtons by lazy {
        listOf(
            btnReason1, btnReason2, btnReason3, btnReason4,
            btnReason5, btnReason6, btnReason7, btnReason8
        )
    }

    /**
     * -1 means no reason chosen; any value from 0 to 7 is an index into reasonArr and
     * reasonButtons.
     */
    private var selectedReasonIndex = -1

    /**
     * Holds a file path after selectImage, or null when no image is chosen or it was deleted.
     */
    private var selectedImagePath: String? = null

    override fun getLayoutId() = R.layout.activity_report

    /**
     * Wires listeners only; the report target is read later in initData.
     */
    override fun initView() {
        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) {
                finish()
            }

            override fun onRightClick(titleBar: TitleBar) {
                // 提交举报
                submitReport()
            }

            override fun onTitleClick(titleBar: TitleBar) {}
        })

        // 空白区域点击事件
        findViewById<View>(R.id.ll_content)?.setOnClickListener {
            // Taps on blank areas of the content and the scroll view close the soft keyboard.
            hideKeyboard()
        }

        findViewById<NestedScrollView>(R.id.nested_scroll_view)?.setOnClickListener {
            hideKeyboard()
        }

        // 设置举报原因按钮
        reasonButtons.forEachIndexed { index, button ->
            button?.let {
                // Button labels come from reasonArr, so the layout text is replaced at runtime.
                it.text = reasonArr[index]
                it.setOnClickListener { view ->
                    hideKeyboard() // 选择原因时隐藏键盘
                    // Tapping a reason also closes the keyboard, so the supplement field does not
                    // keep focus while choosing.
                    selectReason(index)
                }
            }
        }

        // 设置图片选择相关事件
        btnSelectImage?.setOnClickListener {
            // The add button and delete icon only change selectedImagePath and visibility; nothing
            // is uploaded until submit.
            selectImage()
        }
        ivDeleteImage?.setOnClickListener {
            deleteImage()
        }

        // 初始化提交按钮状态
        updateSubmitButtonState()
    }

    /**
     * Fills only the field for the received type; for example type 2 reads just the post bean and
     * leaves userBean, commentBean and the chat ids null.
     */
    override fun initData() {
        reportType = getInt(INTENT_KEY_REPORT_TYPE, 0)
        when (reportType) {
            TYPE_USER -> {
                userBean = getParcelable(INTENT_KEY_USER_BEAN)
            }

            TYPE_POST -> {
                postBean = getParcelable(INTENT_KEY_POST_BEAN)
            }

            TYPE_COMMENT -> {
                commentBean = getParcelable(INTENT_KEY_COMMENT_BEAN)
            }

            TYPE_CHAT -> {
                chatMessageId = getString(INTENT_KEY_CHAT_MESSAGE_ID)
                chatConversationId = getString(INTENT_KEY_CHAT_CONVERSATION_ID)
                chatTargetUserId = getString(INTENT_KEY_CHAT_TARGET_USER_ID)
            }
        }
    }

    /**
     * 选择举报原因
     */
    private fun selectReason(index: Int) {
        // Acts as a single-choice toggle: with 2 selected, tapping 5 clears button 2 and selects
        // 5, and tapping 5 again sets the index back to -1.
        if (selectedReasonIndex == index) {
            // 取消选择
            selectedReasonIndex = -1
            // Unselected buttons return to the normal text color and selected ones use white text,
            // so the selected state and text color are always changed together.
            reasonButtons[index]?.apply {
                isSelected = false
                setTextColor(this@ReportActivity.resources.getColor(R.color.common_text_color, null))
            }
        } else {
            // 取消之前的选择
            if (selectedReasonIndex >= 0) {
                // The previous button must be cleared before the index is overwritten, or two
                // buttons would look selected at once.
                reasonButtons[selectedReasonIndex]?.apply {
                    isSelected = false
                    setTextColor(this@ReportActivity.resources.getColor(R.color.common_text_color, null))
                }
            }

            // 选中当前
            selectedReasonIndex = index
            reasonButtons[index]?.apply {
                isSelected = true
                setTextColor(this@ReportActivity.resources.getColor(android.R.color.white, null))
            }
        }

        // Runs after every toggle so the title bar's right text color matches whether a reason is
        // set.
        updateSubmitButtonState()
    }

    /**
     * 更新提交按钮状态
     */
    private fun updateSubmitButtonState() {
        // Only changes color; the right action stays clickable, and submitReport itself blocks the
        // submit when no reason is chosen.
        val hasSelectedReason = selectedReasonIndex >= 0

        // 根据是否已选择原因修改按钮颜色
        acquireTitleBar()?.apply {
            if (hasSelectedReason) {
                // 可提交状态
                setRightTitleColor(this@ReportActivity.resources.getColor(R.color.common_accent_color, null))
            } else {
                // 不可提交状态 - 使用辅助色
                setRightTitleColor(this@ReportActivity.resources.getColor(R.color.common_text_hint_color, null))
            }
        }
    }

    /**
     * 选择佐证图片
     */
    private fun selectImage() {
        // Only the first returned path is used, and an empty list leaves the current image
        // unchanged.
        ImageSelectActivity.start(this, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: MutableList<String>) {
                if (data.isNotEmpty()) {
                    val imagePath = data[0]
                    // Content URIs are copied to a local file so the rest of the screen always
                    // stores a plain file path.
                    if (imagePath.startsWith("content://")) {
                        // 选择的是 content URI，在后台线程中转换
                        lifecycleScope.launch(Dispatchers.IO) {
                            // uriToFile runs on the IO dispatcher because it may read the whole
                            // image from a content provider.
                            val uri = Uri.parse(imagePath)
                            val file = AppUtils.uriToFile(this@ReportActivity, uri)

                            // The view and field updates switch back to the main thread; a null or
                            // missing file gives a toast and keeps the earlier image.
                            withContext(Dispatchers.Main) {
                                if (file != null && file.exists()) {
                                    selectedImagePath = file.absolutePath
                                    showSelectedImage(selectedImagePath)
                                } else {
                                    toast("无法加载选中的图片")
                                }
                            }
                        }
                    } else {
                        // 选择的是文件路径，直接使用
                        selectedImagePath = imagePath
                        // Plain paths are shown without checking that the file exists; that check
                        // happens in submitReport.
                        showSelectedImage(selectedImagePath)
                    }
                }
            }

            override fun onCancel() {}
        })
    }

    /**
     * 显示选中的图片
     */
    private fun showSelectedImage(imagePath: String?) {
        // A null path does nothing, so the previous preview and button visibility stay as they
        // were.
        if (imagePath != null) {
            ivSelectedImage?.let {
                // Glide loads the path with center crop into the preview before it is made
                // visible.
                GlideApp.with(this).load(imagePath).centerCrop().into(it)
                it.visibility = View.VISIBLE
            }
            // Hides the add button and shows the delete icon, the reverse of deleteImage.
            btnSelectImage?.visibility = View.GONE
            ivDeleteImage?.visibility = View.VISIBLE
        }
    }

    /**
     * 删除图片
     */
    private fun deleteImage() {
        // Clearing the path is what makes the next submit skip the upload; the visibility changes
        // only update the screen.
        selectedImagePath = null
        ivSelectedImage?.visibility = View.GONE
        btnSelectImage?.visibility = View.VISIBLE
        ivDeleteImage?.visibility = View.GONE
    }

    /**
     * 提交举报
     */
    private fun submitReport() {
        // This check is the only place a submit without a reason is stopped, since the title bar
        // action is never disabled.
        if (selectedReasonIndex < 0) {
            toast("请选择举报原因")
            return
        }

        // The reason is sent as its display text from reasonArr, not as the index.
        val reason = reasonArr[selectedReasonIndex]
        // A supplement made only of spaces trims to "", which realSubmitReport sends as a null
        // description.
        val supplement = etSupplement?.text?.toString()?.trim() ?: ""

        // 准备提交参数
        val imagePath = selectedImagePath
        // Picks the reported object by type: the user id, the post id, the comment id or the chat
        // message id; any unknown type gives null.
        val targetId: String? = when (reportType) {
            TYPE_USER -> userBean?.id
            TYPE_POST -> postBean?.id?.toString()
            TYPE_COMMENT -> commentBean?.id?.toString()
            TYPE_CHAT -> chatMessageId
            else -> null
        }
        // For a user report the target and target user are the same id; for posts and comments it
        // is the author's user_id.
        val targetUserId: String? = when (reportType) {
            TYPE_USER -> userBean?.id
            TYPE_POST -> postBean?.user_id?.toString()
            TYPE_COMMENT -> commentBean?.user_id?.toString()
            TYPE_CHAT -> chatTargetUserId
            else -> null
        }
        // Conversation and message ids are sent only for chat reports and are null for every other
        // type.
        val conversionId = if (reportType == TYPE_CHAT) chatConversationId else null
        val messageId = if (reportType == TYPE_CHAT) chatMessageId else null

        // 如果有图片，先上传图片
        if (!imagePath.isNullOrEmpty()) {
            showLoadingDialog("上传图片中...")

            // A content URI here is converted on the IO dispatcher the same way selectImage does
            // before uploading.
            if (imagePath.startsWith("content://")) {
                // The whole conversion runs in the lifecycle scope, so it is cancelled if the
                // activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // Any exception from the conversion is caught below, which hides the
                        // loading dialog and shows the error message.
                        val file = AppUtils.uriToFile(this@ReportActivity, android.net.Uri.parse(imagePath))
                        // The upload call is moved back to the main thread because it shows
                        // dialogs and calls activity methods.
                        if (file != null && file.exists()) {
                            withContext(Dispatchers.Main) {
                                uploadImageFile(
                                    file,
                                    reportType,
                                    targetId,
                                    targetUserId,
                                    conversionId,
                                    messageId,
                                    reason,
                                    supplement
                                )
                            }
                        } else {
                            // 图片文件无效，提示并终止提交
                            withContext(Dispatchers.Main) {
                                // Each early exit hides the loading dialog shown before branching,
                                // so the spinner does not stay open.
                                hideLoadingDialog()
                                toast("无法加载选中的图片")
                            }
                        }
                    } catch (e: Exception) {
                        // Logs the stack trace and then reports the failure on the main thread.
                        Timber.e(e, "转换 URI 时出错")
                        withContext(Dispatchers.Main) {
                            hideLoadingDialog()
                            toast("处理图片失败：${e.message}")
                        }
                    }
                }
            } else {
                // A path whose file is gone, for example removed after picking, ends the submit
                // with a toast instead of uploading.
                val imageFile = File(imagePath)
                // The upload starts directly on the current thread here, since no URI conversion
                // is needed.
                if (imageFile.exists()) {
                    uploadImageFile(
                        imageFile,
                        reportType,
                        targetId,
                        targetUserId,
                        conversionId,
                        messageId,
                        reason,
                        supplement
                    )
                } else {
                    // 图片文件不存在，提示并终止提交
                    hideLoadingDialog()
                    // The form data is not sent at all when the chosen image is missing.
                    toast("图片文件不存在")
                }
            }
        } else {
            // 没有图片，直接提交
            realSubmitReport(
                reportType,
                targetId,
                targetUserId,
                conversionId,
                messageId,
                reason,
                supplement,
                ""
            )
        }
    }

    /**
     * 上传图片文件
     */
    private fun uploadImageFile(
        imageFile: File,
        type: Int,
        targetId: String?,
        targetUserId: String?,
        conversionId: String?,
        messageId: String?,
        reason: String,
        description: String
    ) {
        // Uploads into the "common" folder and, on success, passes the returned URL to
        // realSubmitReport; on failure the report is not sent.
        QiniuUploadManager.uploadImage(
            this,
            file = imageFile,
            folderName = "common",
            progressListener = { progress ->
                Timber.d("上传进度: %.2f%%", progress * 100)
            },
            successListener = { imageUrl ->
                // 图片上传成功，继续提交表单
                hideLoadingDialog()
                realSubmitReport(
                    type,
                    targetId,
                    targetUserId,
                    conversionId,
                    messageId,
                    reason,
                    description,
                    imageUrl
                )
            },
            failureListener = { e ->
                hideLoadingDialog()
                Timber.e(e, "图片上传失败")
                toast("图片上传失败：${e.message}")
            }
        )
    }

    /**
     * 真正提交举报（图片上传完成后或无图片时调用）
     */
    private fun realSubmitReport(
        type: Int,
        targetId: String?,
        targetUserId: String?,
        conversionId: String?,
        messageId: String?,
        reason: String,
        description: String,
        imageUrl: String
    ) {
        // The target check happens after any upload, so with an unknown type and an image the
        // image is uploaded before this toast stops the submit.
        if (targetId == null) {
            toast("目标ID不能为空")
            return
        }

        // The upload dialog was hidden just before this call, so this shows a new loading dialog
        // just for the request.
        showLoadingDialog("提交中...")

        // Empty description and image URL are turned into null, so the request never carries blank
        // strings for them.
        EasyHttp.post(this)
            .api(
                CreateReportApi()
                    .setType(type)
                    .setTargetId(targetId)
                    .setTargetUserId(targetUserId)
                    .setConversionId(conversionId)
                    .setMessageId(messageId)
                    .setReason(reason)
                    .setDescription(if (description.isEmpty()) null else description)
                    .setImageUrl(if (imageUrl.isEmpty()) null else imageUrl)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                // A response that arrives but is marked unsuccessful shows the server message, or
                // a default text when it is null.
                override fun onHttpSuccess(data: HttpData<Any>) {
                    hideLoadingDialog()
                    // Only a successful response shows the dialog that finishes the screen; on
                    // failure the form stays open for another try.
                    if (data.isRequestSuccess()) {
                        // 显示提交成功弹窗
                        showReportSuccessDialog()
                    } else {
                        toast(data.message ?: "提交失败")
                    }
                }

                // Hides the dialog first, then lets the base callback run its own handling before
                // the log and toast.
                override fun onHttpFail(throwable: Throwable) {
                    hideLoadingDialog()
                    super.onHttpFail(throwable)
                    Timber.e(throwable, "提交举报失败")
                    toast("提交失败：${throwable.message}")
                }
            })
    }

    /**
     * 显示聊天记录举报敬请期待提示
     */
    private fun showChatReportTip() {
        MessageDialog.Builder(this).setTitle("提示").setMessage("举报聊天记录这种情况待完善").setConfirm("确定")
            .setCancel(null).setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    dialog.dismiss()
                    finish()
                }

                override fun onCancel(dialog: BaseDialog) {

                }
            }).show()
    }

    /**
     * 显示举报提交成功弹窗
     */
    private fun showReportSuccessDialog() {
        // Both buttons close the dialog and finish the screen; "记录" first opens the report record
        // page.
        com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog.Builder(this)
            .setTitle("已收到你的举报")
            .setMessage("将在核实后根据平台规则进行处理，并通过系统通知告知您结果。")
            .setCancel("确定")
            .setConfirm("记录")
            .setListener(object : com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog.OnListener {
                // The record page is started before finish so it is pushed while this activity is
                // still active.
                override fun onConfirm(dialog: BaseDialog) {
                    dialog.dismiss()
                    // 跳转到举报记录页面
                    ReportRecordActivity.start(this@ReportActivity)
                    finish()
                }

                // Finishing here means a successful report always leaves this screen whichever
                // button is chosen.
                override fun onCancel(dialog: BaseDialog) {
                    dialog.dismiss()
                    finish()
                }
            })
            .show()
    }

    /**
     * 隐藏键盘
     */
    private fun hideKeyboard() {
        // The safe cast and safe calls make this a no-op when the input method service is not
        // available.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Uses the focused view's window token when one exists, since the keyboard belongs to that
        // window.
        val currentFocus = currentFocus

        // 隐藏当前焦点控件的键盘
        if (currentFocus != null) {
            imm?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        } else {
            // 如果没有焦点，隐藏 EditText 的键盘
            etSupplement?.apply {
                // Without focus, the supplement field's token is used as a fallback to close the
                // keyboard.
                imm?.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    /**
     * Parcelable 用户信息 Bean
     */
    data class SerializableUserBean(
        val id: String,
        val username: String?,
        val avatar: String?
    ) : Parcelable {
        /**
         * Reads fields in the same order writeToParcel writes them; a null id becomes an empty
         * string.
         */
        constructor(parcel: Parcel) : this(
            id = parcel.readString() ?: "", username = parcel.readString(), avatar = parcel.readString()
        )

        /**
         * Write order is id, username, avatar, and must match the read order in the Parcel
         * constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(username)
            parcel.writeString(avatar)
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        override fun describeContents() = 0

        companion object {
            /**
             * JvmField makes CREATOR a static field, where the platform's Parcelable machinery
             * looks for it.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<SerializableUserBean> {
                override fun createFromParcel(parcel: Parcel) = SerializableUserBean(parcel)
                override fun newArray(size: Int) = arrayOfNulls<SerializableUserBean>(size)
            }

            /**
             * Copies only id, username and avatar from the API bean; the report reads just id.
             */
            fun from(bean: GetUserApi.Bean): SerializableUserBean {
                return SerializableUserBean(
                    id = bean.id, username = bean.username, avatar = bean.avatar
                )
            }
        }
    }

    /**
     * Parcelable 动态信息 Bean
     */
    data class SerializablePostBean(
        val id: Int, val user_id: Int, val username: String?, val content: String?
    ) : Parcelable {
        /**
         * Reads two ints then two strings, the same order writeToParcel uses; changing one side
         * without the other would break reading.
         */
        constructor(parcel: Parcel) : this(
            id = parcel.readInt(),
            user_id = parcel.readInt(),
            username = parcel.readString(),
            content = parcel.readString()
        )

        /**
         * Ints are written with writeInt, so id and user_id can never be null here.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeInt(user_id)
            parcel.writeString(username)
            parcel.writeString(content)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SerializablePostBean> {
                override fun createFromParcel(parcel: Parcel) = SerializablePostBean(parcel)
                override fun newArray(size: Int) = arrayOfNulls<SerializablePostBean>(size)
            }

            /**
             * submitReport uses id as the target and user_id as the target user; username and
             * content only travel with the Intent.
             */
            fun from(bean: GetPostDetailApi.Bean): SerializablePostBean {
                return SerializablePostBean(
                    id = bean.id,
                    user_id = bean.user_id,
                    username = bean.username,
                    content = bean.content
                )
            }
        }
    }

    /**
     * Parcelable 评论信息 Bean
     */
    data class SerializableCommentBean(
        val id: Int,
        val post_id: Int,
        val user_id: Int,
        val username: String?,
        val content: String?
    ) : Parcelable {
        /**
         * Three ints then two strings, matching writeToParcel exactly.
         */
        constructor(parcel: Parcel) : this(
            id = parcel.readInt(),
            post_id = parcel.readInt(),
            user_id = parcel.readInt(),
            username = parcel.readString(),
            content = parcel.readString()
        )

        /**
         * Write order is id, post_id, user_id, username, content.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeInt(post_id)
            parcel.writeInt(user_id)
            parcel.writeString(username)
            parcel.writeString(content)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SerializableCommentBean> {
                override fun createFromParcel(parcel: Parcel) = SerializableCommentBean(parcel)
                override fun newArray(size: Int) = arrayOfNulls<SerializableCommentBean>(size)
            }

            /**
             * Copies the comment id, its post id and author id plus display text from the API
             * bean.
             */
            fun from(bean: GetPostCommentsApi.Bean): SerializableCommentBean {
                return SerializableCommentBean(
                    id = bean.id,
                    post_id = bean.post_id,
                    user_id = bean.user_id,
                    username = bean.username,
                    content = bean.content
                )
            }
        }
    }
}
