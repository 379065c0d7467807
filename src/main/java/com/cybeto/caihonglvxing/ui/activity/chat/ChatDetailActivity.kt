/*
 * Shows the chat-detail settings screen for one other user and one conversation, whose ids arrive
 * as intent extras. From initData and again on every onResume it fetches the user's profile and
 * the conversation's mute state. The profile fills the header and the block row, and the mute
 * state sets the switch without sending a mute request back. Each user action (mute toggle,
 * clearing messages, blocking, reporting) sends its own request. userDetail is the shared state:
 * blocking and reporting only go ahead once it has loaded.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.BaseSignedApi
import com.cybeto.caihonglvxing.http.api.chat.ClearMessagesApi
import com.cybeto.caihonglvxing.http.api.chat.GetMuteStatusApi
import com.cybeto.caihonglvxing.http.api.chat.MuteConversationApi
import com.cybeto.caihonglvxing.http.api.chat.UnmuteConversationApi
import com.cybeto.caihonglvxing.http.api.relation.BlockUserApi
import com.cybeto.caihonglvxing.http.api.user.GetUserApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.http.model.MuteStatusBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.activity.common.ReportActivity
import com.cybeto.caihonglvxing.ui.activity.user.MyBlockActivity
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.base.ktx.startActivity
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

class ChatDetailActivity : AppActivity() {

    private var userId: String? = null
    private var conversationId: String? = null
    /**
     * Null until the profile request succeeds. handleBlockClick and handleReportClick both depend
     * on it, and blockUser replaces it with a copy whose is_block is true.
     */
    internal var userDetail: GetUserApi.Bean? = null
    // Set while the switch is updated from the server so the change listener does not send a request
    internal var muteSwitchUpdating = false

    private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
    private val tvName: TextView? by lazyFindViewById(R.id.tv_name)
    private val tvRelation: TextView? by lazyFindViewById(R.id.tv_relation)
    private val tvInfo: TextView? by lazyFindViewById(R.id.tv_info)
    private val tvDistance: TextView? by lazyFindViewById(R.id.tv_distance)
    private val btnUserDetail: TextView? by lazyFindViewById(R.id.btn_user_detail)
    private val switchMute: SwitchCompat? by lazyFindViewById(R.id.switch_mute)
    private val tvBlockLabel: TextView? by lazyFindViewById(R.id.tv_block_label)
    private val tvBlockDetail: TextView? by lazyFindViewById(R.id.tv_block_detail)

    companion object {
        private const val INTENT_KEY_USER_ID = "user_id"
        private const val INTENT_KEY_CONVERSATION_ID = "conversation_id"
        // deleteConversation sets this to true in the RESULT_OK intent, so the caller can tell
        // that the conversation's messages were cleared.
        const val EXTRA_MESSAGES_CLEARED = "messages_cleared"
        const val EXTRA_CONVERSATION_DELETED = "conversation_deleted"

        // With an Activity context, the screen opens for a result under requestCode, so the caller
        // later receives the cleared-messages result. With any other context, it is started
        // plainly, requestCode is unused and no result comes back.
        fun start(context: Context, userId: String?, conversationId: String?, requestCode: Int) {
            val intent = Intent(context, ChatDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_USER_ID, userId)
            intent.putExtra(INTENT_KEY_CONVERSATION_ID, conversationId)
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            } else {
                context.startActivity(intent)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_chat_detail

    override fun initView() {
        setTitle("聊天详情")

        // Either id may be null. Each request method below returns early when the id it needs is
        // missing.
        userId = getString(INTENT_KEY_USER_ID)
        conversationId = getString(INTENT_KEY_CONVERSATION_ID)

        // Without a conversation id, both the mute switch and the delete-messages row are
        // disabled. showDeleteConfirmDialog also checks the id again and shows a toast.
        switchMute?.isEnabled = !conversationId.isNullOrEmpty()
        val ivMute = findViewById<View>(R.id.ll_delete_messages)
        ivMute?.isEnabled = !conversationId.isNullOrEmpty()

        btnUserDetail?.setOnClickListener {
            userId?.let { OtherProfileActivity.start(this, it) }
        }

        // Changes made while muteSwitchUpdating is true come from getMuteStatus, so only user taps
        // reach toggleMute.
        switchMute?.setOnCheckedChangeListener { _, isChecked ->
            if (!muteSwitchUpdating) toggleMute(isChecked)
        }

        findViewById<View>(R.id.ll_chat_bg)?.setOnClickListener {
            ChatBackgroundActivity.start(this)
        }

        findViewById<View>(R.id.ll_chat_bubble)?.setOnClickListener {
            ChatBubbleActivity.start(this)
        }

        findViewById<View>(R.id.ll_delete_messages)?.setOnClickListener {
            showDeleteConfirmDialog()
        }

        findViewById<View>(R.id.ll_block_user)?.setOnClickListener {
            handleBlockClick()
        }

        findViewById<View>(R.id.ll_report_user)?.setOnClickListener {
            handleReportClick()
        }
    }

    override fun initData() {
        getUserDetail()
        getMuteStatus()
    }

    /**
     * Re-fetching on resume means that, after returning from a screen opened here, the profile,
     * block label and mute switch show the server's current state.
     */
    override fun onResume() {
        super.onResume()
        getUserDetail()
        getMuteStatus()
    }

    private fun getUserDetail() {
        // With no user id no request is sent, and the header keeps its layout defaults.
        val uid = userId ?: return
        EasyHttp.get(this)
            .api(GetUserApi().setUserId(uid))
            .request(object : HttpCallbackProxy<HttpData<GetUserApi.Bean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetUserApi.Bean>) {
                    // If the request is not successful, the previous userDetail and the views are
                    // left as they were.
                    if (result.isRequestSuccess) {
                        userDetail = result.data
                        updateUserInfo()
                    }
                }
            })
    }

    internal fun updateUserInfo() {
        val user = userDetail ?: return

        ivAvatar?.let {
            GlideApp.with(this)
                .load(user.avatar)
                .placeholder(R.drawable.default_avatar_ic)
                .error(R.drawable.default_avatar_ic)
                .centerCrop()
                .into(it)
        }

        tvName?.text = user.username ?: ""

        tvDistance?.text = user.getDistanceStr()
        // The distance line is shown only when getDistanceStr returns non-empty text.
        tvDistance?.visibility = if (tvDistance?.text?.isNotEmpty() == true) View.VISIBLE else View.GONE

        // is_mutual is checked first, so a mutual user gets the mutual label even if is_followed
        // or is_following is also true. If none of the three is set, relationStr is null and the
        // label is hidden.
        val relationStr = when {
            user.is_mutual -> "互相关注"
            user.is_followed -> "你的粉丝"
            user.is_following -> "你的关注"
            else -> null
        }
        if (!relationStr.isNullOrEmpty()) {
            tvRelation?.text = relationStr
            tvRelation?.visibility = View.VISIBLE
        } else {
            tvRelation?.visibility = View.GONE
        }

        val infoText = buildInfoText(user)
        tvInfo?.text = infoText
        tvInfo?.visibility = if (infoText.isEmpty()) View.GONE else View.VISIBLE

        updateBlockStatus()
    }

    /**
     * Joins only the known fields. Age 25, height 180, weight 0 and role "未填写" give "25岁 · 180cm".
     * Non-positive numbers and an empty or "未填写" role are dropped. If everything is dropped, the
     * result is an empty string, which hides tvInfo.
     */
    private fun buildInfoText(user: GetUserApi.Bean): String {
        val parts = mutableListOf<String>()
        if (user.getAge() > 0) parts.add("${user.getAge()}岁")
        if (user.height > 0) parts.add("${user.height}cm")
        if (user.weight > 0) parts.add("${user.weight}kg")
        val roleStr = user.getRoleStr()
        if (roleStr.isNotEmpty() && roleStr != "未填写") parts.add(roleStr)
        return parts.joinToString(" · ")
    }

    private fun getMuteStatus() {
        if (conversationId.isNullOrEmpty()) return
        EasyHttp.get(this)
            .api(GetMuteStatusApi().apply { setConversationId(this@ChatDetailActivity.conversationId) })
            .request(object : HttpCallbackProxy<HttpData<MuteStatusBean>>(this) {
                override fun onHttpSuccess(result: HttpData<MuteStatusBean>) {
                    if (result.isRequestSuccess) {
                        // The flag is raised around the programmatic setChecked, so the change
                        // listener sees it and skips toggleMute. Missing data counts as not muted.
                        muteSwitchUpdating = true
                        switchMute?.isChecked = result.data?.is_muted == true
                        muteSwitchUpdating = false
                    }
                }
            })
    }

    /**
     * The checked state the user just chose decides between the mute and unmute APIs. Only a
     * successful response shows a toast.
     */
    private fun toggleMute(mute: Boolean) {
        if (conversationId.isNullOrEmpty()) return
        val api: BaseSignedApi = if (mute) {
            MuteConversationApi().apply { setConversationId(this@ChatDetailActivity.conversationId) }.build()
        } else {
            UnmuteConversationApi().apply { setConversationId(this@ChatDetailActivity.conversationId) }.build()
        }
        EasyHttp.post(this)
            .api(api)
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess) {
                        toast(if (mute) "已开启免打扰" else "已关闭免打扰")
                    }
                }
            })
    }

    /**
     * Clearing messages runs only from the dialog's confirm button. Cancel just closes the dialog.
     */
    private fun showDeleteConfirmDialog() {
        if (conversationId.isNullOrEmpty()) {
            toast("会话不存在")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("确定删除聊天记录吗？")
            .setPositiveButton("确定") { _, _ -> deleteConversation() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The id is checked again here as well as in the dialog.
     */
    private fun deleteConversation() {
        if (conversationId.isNullOrEmpty()) {
            toast("会话不存在")
            return
        }
        EasyHttp.post(this)
            .api(ClearMessagesApi().also { it.setConversationId(conversationId) }.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // On success, the screen returns RESULT_OK with EXTRA_MESSAGES_CLEARED set to
                    // true and closes. A server-side failure shows the server's message or the
                    // fallback text.
                    if (result.isRequestSuccess) {
                        toast("已删除")
                        val resultIntent = Intent().apply {
                            putExtra(EXTRA_MESSAGES_CLEARED, true)
                        }
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        toast(result.message ?: "删除失败")
                    }
                }

                // super.onHttpFail still runs first, and then the generic retry toast is shown.
                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("删除失败，请稍后重试")
                }
            })
    }

    /**
     * Nothing happens until the profile has loaded. An already blocked user opens MyBlockActivity
     * instead of unblocking from here. Otherwise a confirmation dialog leads to blockUser.
     */
    private fun handleBlockClick() {
        val user = userDetail ?: return
        if (user.is_block) {
            startActivity(MyBlockActivity::class.java)
        } else {
            val targetId = this.userId ?: return
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定拉黑该用户吗？")
                .setPositiveButton("确定") { _, _ -> blockUser(targetId) }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun blockUser(targetId: String) {
        EasyHttp.post(this)
            .api(BlockUserApi().also { it.setTargetId(targetId) }.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess) {
                        toast("已拉黑")
                        // The local copy is updated instead of fetching the profile again, so the
                        // label switches to the blocked state straight away. The next resume then
                        // reloads it from the server.
                        userDetail = userDetail?.copy(is_block = true)
                        updateBlockStatus()
                    }
                }
            })
    }

    /**
     * Called from updateUserInfo and after a successful block. A missing profile counts as not
     * blocked, which hides the detail text.
     */
    internal fun updateBlockStatus() {
        val isBlocked = userDetail?.is_block == true
        tvBlockLabel?.text = if (isBlocked) "已拉黑" else "拉黑"
        if (isBlocked) {
            tvBlockDetail?.text = "黑名单"
            tvBlockDetail?.visibility = View.VISIBLE
        } else {
            tvBlockDetail?.visibility = View.GONE
        }
    }

    private fun handleReportClick() {
        // ReportActivity needs the loaded user bean, so before the profile arrives the click only
        // shows a wait-and-retry toast.
        val user = userDetail ?: run {
            toast("用户信息加载中，请稍后再试")
            return
        }
        ReportActivity.start(this, user)
    }
}
