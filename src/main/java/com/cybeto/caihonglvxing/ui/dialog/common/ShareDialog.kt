/*
 * A bottom share sheet with two paths. The first sends a UMWeb link to WeChat or QQ through the
 * Umeng client. The second posts a chat card into one of the user's recent conversations. Calling
 * a setConversationShare method builds the card and, for a logged-in user, loads up to 20
 * conversations whose arrival reveals the conversation row. A tap on a conversation sends the card
 * there through SendMessageApi. The result is reported by toast and by an app-local broadcast.
 * Every path dismisses the dialog before its share or request runs.
 */
package com.cybeto.caihonglvxing.ui.dialog.common

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.chat.GetConversationsApi
import com.cybeto.caihonglvxing.http.api.chat.SendMessageApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostDetailApi
import com.cybeto.caihonglvxing.http.api.user.GetUserApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ActivityDetailBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.hjq.base.BaseDialog
import com.hjq.core.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.listener.OnHttpListener
import com.hjq.umeng.sdk.Platform
import com.hjq.umeng.sdk.UmengClient
import com.hjq.umeng.sdk.UmengShare
import com.umeng.socialize.media.UMWeb
import org.json.JSONObject

/**
 * 分享对话框：分享链接到微信 / QQ（经友盟），或把用户、动态、活动卡片发到最近的会话
 */
class ShareDialog {

    /**
     * An Activity is required because the Umeng share call, the broadcast and the request
     * lifecycle all use it.
     */
    class Builder(private val activity: Activity) : BaseDialog.Builder<Builder>(activity) {

        private val conversationLayout: View? by lazy { findViewById<View>(R.id.ll_share_dialog_conversation) }
        private val conversationView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_share_dialog_conversation) }
        private val wechatView: View? by lazy { findViewById<View>(R.id.ll_share_dialog_wechat) }
        private val qqView: View? by lazy { findViewById<View>(R.id.ll_share_dialog_qq) }
        private val cancelView: View? by lazy { findViewById<View>(R.id.tv_share_dialog_cancel) }

        /**
         * The adapter is filled only by the conversations request in setCard.
         */
        private val conversationAdapter = ConversationAdapter(activity)

        /**
         * Without a link, the WeChat and QQ buttons do nothing and the dialog stays open.
         */
        private var shareLink: UMWeb? = null
        private var listener: UmengShare.OnShareListener? = null

        /**
         * The card sent into a chosen conversation; null leaves the conversation row hidden.
         */
        private var card: ShareCard? = null

        init {
            setContentView(R.layout.share_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            conversationView?.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            conversationView?.adapter = conversationAdapter
            // A tap sends the card straight away; there is no confirmation step.
            conversationAdapter.setOnItemClickListener { _, _, position ->
                shareToConversation(conversationAdapter.getItem(position))
            }
            wechatView?.setOnClickListener { shareToPlatform(Platform.WECHAT) }
            qqView?.setOnClickListener { shareToPlatform(Platform.QQ) }
            // Cancel only dismisses, and it reports nothing to the share listener.
            cancelView?.setOnClickListener { dismiss() }
        }

        fun setShareLink(content: UMWeb): Builder = apply {
            shareLink = content
        }

        fun setListener(listener: UmengShare.OnShareListener?): Builder = apply {
            this.listener = listener
        }

        /**
         * 会话分享用户名片（消息类型 8）
         */
        fun setConversationShareUser(user: GetUserApi.Bean): Builder = apply {
            // Missing text fields are sent as empty strings, and role is blank when role is 0 or
            // less.
            val extra = JSONObject()
                .put("id", user.id)
                .put("username", user.username ?: "")
                .put("intro", user.intro ?: "")
                .put("age", user.getAge())
                .put("height", user.height)
                .put("weight", user.weight)
                .put("role", if (user.role > 0) user.getRoleStr() else "")
                .put("isVerified", user.is_verified)
            setCard(ShareCard(8, "[个人名片]", user.avatar, extra.toString()))
        }

        /**
         * 会话分享动态卡片（消息类型 9）
         */
        fun setConversationSharePost(post: GetPostDetailApi.Bean): Builder = apply {
            val isVideo = !post.video_url.isNullOrEmpty()
            // A video post uses its cover. Otherwise the post uses its first image, falling back
            // to the cover when there are no images.
            val image = if (isVideo) post.cover_url else post.image_url_arr?.firstOrNull() ?: post.cover_url
            val extra = JSONObject()
                .put("id", post.id.toString())
                .put("username", post.username ?: "")
                .put("avatar", post.avatar ?: "")
                .put("content", post.content ?: "")
                .put("isVideo", isVideo)
            setCard(ShareCard(9, "[动态]", image, extra.toString()))
        }

        /**
         * 会话分享活动卡片（消息类型 7）
         */
        fun setConversationShareActivity(bean: ActivityDetailBean): Builder = apply {
            val extra = JSONObject()
                .put("id", bean.id?.toString() ?: "")
                .put("title", bean.title ?: "")
            setCard(ShareCard(7, "[活动]", bean.cover_url, extra.toString()))
        }

        /**
         * Recent conversations are loaded only for a logged-in user; the row shows once they arrive.
         */
        private fun setCard(card: ShareCard) {
            // The card is kept even without a login, but the conversation row then never appears,
            // so it cannot be sent.
            this.card = card
            if (!UserCacheManager.getUserIsLogin()) {
                return
            }
            // Only the first page of 20 conversations is requested.
            EasyHttp.get(lifecycleOwner())
                .api(GetConversationsApi().setPage(1).setPageSize(20))
                .request(object : OnHttpListener<HttpData<List<GetConversationsApi.Bean>>> {
                    override fun onHttpSuccess(result: HttpData<List<GetConversationsApi.Bean>>) {
                        val list = result.getData()
                        // A failed response or an empty list leaves the row hidden.
                        if (!result.isRequestSuccess() || list.isNullOrEmpty()) {
                            return
                        }
                        conversationAdapter.setData(list.toMutableList())
                        conversationLayout?.visibility = View.VISIBLE
                    }

                    // A network failure is ignored silently, and the row stays hidden.
                    override fun onHttpFail(throwable: Throwable) {
                    }
                })
        }

        private fun shareToPlatform(platform: Platform) {
            val content = shareLink ?: return
            // The sheet closes before the platform share starts, and the outcome goes to the
            // listener.
            dismiss()
            UmengClient.share(activity, platform, content, listener)
        }

        private fun shareToConversation(conversation: GetConversationsApi.Bean) {
            val card = card ?: return
            // The user id is stored as a string, and a non-numeric value becomes a null sender id.
            val myId = UserCacheManager.getUserId()
            val api = SendMessageApi()
                .setConversationId(conversation.id?.toString())
                .setFromUserId(myId.toIntOrNull())
                .setType(card.type)
                .setContent(card.content)
                .setImageUrl(card.imageUrl ?: "")
                .setExtraInfo(card.extraInfo)
            // A chat_type of 0 is a private chat addressed to a user; any other value is sent to
            // the group.
            if (conversation.chat_type == 0) {
                // A private chat goes to whichever side of it is not me.
                val target = if (conversation.from_user_id == myId) conversation.to_user_id else conversation.from_user_id
                api.setToUserId(target?.toIntOrNull())
            } else {
                api.setGroupId(conversation.group_id)
            }
            // The sheet is already closed when the request runs, so the result is shown only by
            // toast.
            dismiss()
            EasyHttp.post(lifecycleOwner())
                .api(api.build())
                .request(object : OnHttpListener<HttpData<Any>> {
                    override fun onHttpSuccess(result: HttpData<Any>) {
                        if (result.isRequestSuccess()) {
                            toast("已分享")
                            // The intent is limited to this app's own package, so only its
                            // receivers get the change notice.
                            activity.sendBroadcast(Intent("ReceiveConversationChanged").setPackage(activity.packageName))
                        } else {
                            // The server's message is shown when present, otherwise a generic
                            // failure text.
                            toast(result.message ?: "分享失败")
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        toast("分享失败")
                    }
                })
        }

        private fun lifecycleOwner(): LifecycleOwner {
            // If the Activity is not a LifecycleOwner, requests are tied to the application
            // lifecycle instead.
            return activity as? LifecycleOwner ?: ApplicationLifecycle.getInstance()
        }
    }

    /**
     * A chat card: message type, preview text, picture and the extra_info ChatAdapter reads.
     */
    private class ShareCard(val type: Int, val content: String, val imageUrl: String?, val extraInfo: String)

    /**
     * 最近会话：头像加名称，点击即发送
     */
    private class ConversationAdapter(context: Activity) : AppAdapter<GetConversationsApi.Bean>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return ViewHolder()
        }

        inner class ViewHolder : AppViewHolder(R.layout.share_dialog_conversation_item) {

            private val avatarView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_share_conversation_avatar) }
            private val nameView: TextView? by lazy { findViewById<TextView>(R.id.tv_share_conversation_name) }

            override fun onBindView(position: Int) {
                val item = getItem(position)
                // Private chats show the other user's name, and group chats show the group name.
                nameView?.text = if (item.chat_type == 0) item.username else item.group_name
                avatarView?.let {
                    // Avatars are cropped to a circle, with the default avatar shown while loading
                    // and on error.
                    GlideApp.with(context)
                        .load(item.avatar)
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .circleCrop()
                        .into(it)
                }
            }
        }
    }
}
