/*
 * Shows one group's details and a single button that either joins the group or opens its chat.
 * start() puts the group id into the intent and initView reads it back. initData then fetches the
 * group, stores it in group and draws it with updateUI. The button's action depends on is_joined.
 * Joining and entering chat both open ChatActivity with the fetched group's conversation id, then
 * close this screen.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.GetGroupInfoApi
import com.cybeto.caihonglvxing.http.api.chat.JoinGroupApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

class GroupInfoActivity : AppActivity() {

    private val ivCover by lazyFindViewById<ImageView>(R.id.iv_group_cover)
    private val ivAvatar by lazyFindViewById<ImageView>(R.id.iv_group_avatar)
    private val tvName by lazyFindViewById<TextView>(R.id.tv_group_name)
    private val tvTag by lazyFindViewById<TextView>(R.id.tv_group_tag)
    private val tvMemberCount by lazyFindViewById<TextView>(R.id.tv_member_count)
    private val tvAnnouncement by lazyFindViewById<TextView>(R.id.tv_group_announcement)
    private val btnJoin by lazyFindViewById<Button>(R.id.btn_join_group)

    /**
     * Read from the intent and sent unchanged to both the info request and the join request. It is
     * null if start() was given null.
     */
    private var groupId: String? = null
    /**
     * Holds the last successfully fetched group. It stays null until the first success, so the
     * button actions read whatever that fetch returned.
     */
    private var group: GroupBean? = null

    override fun getLayoutId() = R.layout.activity_group_info

    override fun initView() {
        // Must be read before getGroupInfo runs, since that request sends this value.
        groupId = getString(INTENT_KEY_GROUP_ID)
        setTitle("群信息")
    }

    override fun initData() {
        getGroupInfo()
    }

    private fun getGroupInfo() {
        val api = GetGroupInfoApi()
        api.setGroupId(groupId)
        EasyHttp.get(this)
            .api(api)
            .request(object : HttpCallbackProxy<HttpData<GroupBean>>(this) {
                override fun onHttpSuccess(result: HttpData<GroupBean>) {
                    // A failed result has no else branch, so the previous group and the views stay
                    // as they were.
                    if (result.isRequestSuccess()) {
                        group = result.data
                        updateUI()
                    }
                }
            })
    }

    private fun updateUI() {
        // Nothing is drawn while no group has been fetched.
        group?.let { data ->
            GlideApp.with(this).load(data.cover).into(ivCover!!)
            GlideApp.with(this).load(data.avatar).circleCrop().into(ivAvatar!!)
            tvName?.text = data.name
            // A missing member_count shows as "0人".
            tvMemberCount?.text = "${data.member_count ?: 0}人"
            tvAnnouncement?.text = data.announcement ?: "暂无公告"

            val tags = data.firstTag;
            // 只展示第一个标签
            if (tags != null) {
                // GONE also removes the tag's space from the layout when there is no tag.
                tvTag?.visibility = View.VISIBLE
                tvTag?.text = tags;
            } else {
                tvTag?.visibility = View.GONE
            }

            // A null is_joined counts as not joined, so the button offers joining.
            if (data.is_joined == true) {
                btnJoin?.text = "聊天"
                btnJoin?.setOnClickListener {
                    enterChat()
                }
            } else {
                btnJoin?.text = "加入群聊"
                btnJoin?.setOnClickListener {
                    joinGroup()
                }
            }
        }
    }

    private fun joinGroup() {
        val api = JoinGroupApi()
        api.setGroupId(groupId)
        EasyHttp.post(this)
            .api(api.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        toast("加入成功")
                        // 加入成功后直接进入聊天页
                        val conversationId = group?.conversation_id
                        // Uses the conversation id from the group fetched before joining. If it is
                        // empty, no chat opens but the screen still closes.
                        if (!conversationId.isNullOrEmpty()) {
                            ChatActivity.start(this@GroupInfoActivity, conversationId, null,
                                group?.name,groupId)
                        }
                        // Runs on every successful join, whether or not the chat was started.
                        finish()
                    }
                }
            })
    }

    private fun enterChat() {
        val conversationId = group?.conversation_id
        // Only closes this screen when a chat can actually be opened; otherwise it stays and shows
        // a toast.
        if (!conversationId.isNullOrEmpty()) {
            ChatActivity.start(this, conversationId, null, group?.name, groupId)
            finish()
        } else {
            toast("群聊信息异常")
        }
    }

    companion object {
        /**
         * The same key is written by start() and read in initView.
         */
        private const val INTENT_KEY_GROUP_ID = "group_id"

        fun start(context: Context, groupId: String?) {
            val intent = Intent(context, GroupInfoActivity::class.java)
            intent.putExtra(INTENT_KEY_GROUP_ID, groupId)
            context.startActivity(intent)
        }
    }
}
