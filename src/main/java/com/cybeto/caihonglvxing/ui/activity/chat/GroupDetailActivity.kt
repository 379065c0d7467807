/*
 * Shows one group's details and settings and sends their server actions through EasyHttp, with
 * each response handled by one of the sibling callback classes. The group and conversation ids
 * come from the launch intent, and each load requests the group detail and the mute status. The
 * detail callback stores the result in group and calls updateUI, which redraws the whole screen
 * and shows or hides the editing controls by role. The invite, avatar and cover callbacks call
 * getGroupDetail again, so the screen is redrawn from server data rather than from local edits. An
 * image change runs the picker, an optional content URI conversion, the QiniuUploadManager upload,
 * and then an UpdateGroupApi request carrying the returned URL.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.BaseSignedApi
import com.cybeto.caihonglvxing.http.api.chat.ClearMessagesApi
import com.cybeto.caihonglvxing.http.api.chat.GetGroupDetailApi
import com.cybeto.caihonglvxing.http.api.chat.GetMuteStatusApi
import com.cybeto.caihonglvxing.http.api.chat.InviteGroupMembersApi
import com.cybeto.caihonglvxing.http.api.chat.LeaveGroupApi
import com.cybeto.caihonglvxing.http.api.chat.MuteConversationApi
import com.cybeto.caihonglvxing.http.api.chat.UnmuteConversationApi
import com.cybeto.caihonglvxing.http.api.chat.UpdateGroupApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.http.model.GroupMemberBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.cybeto.caihonglvxing.ui.adapter.GroupMemberAdapter
import com.cybeto.caihonglvxing.ui.dialog.common.MenuDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class GroupDetailActivity : AppActivity() {

    /**
     * Both ids are read once in initView. groupId keys the group requests, and conversationId keys
     * the mute and clear-messages requests; the methods behind those return early or toast when it
     * is null or empty.
     */
    private var groupId: String? = null
    private var conversationId: String? = null
    /**
     * Latest server copy of the group, written by GetGroupDetailCallback. Click handlers read it
     * when tapped, so before the first response they either do nothing or pass null values on.
     */
    internal var group: GroupBean? = null
    private var memberAdapter: GroupMemberAdapter? = null
    
    private val ivCover: ImageView? by lazyFindViewById(R.id.iv_group_cover)
    private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_group_avatar)
    private val tvName: TextView? by lazyFindViewById(R.id.tv_group_name)
    private val tvGroupNumbers: TextView? by lazyFindViewById(R.id.tv_numbers)
    private val llMemberCountContainer: View? by lazyFindViewById(R.id.ll_member_count_container)
    private val flTags: FlexboxLayout? by lazyFindViewById(R.id.fl_group_tags)
    private val rvMembers: RecyclerView? by lazyFindViewById(R.id.rv_members)
    /**
     * Internal so that GetMuteStatusCallback can set it from the server status.
     */
    internal val switchMute: SwitchCompat? by lazyFindViewById(R.id.switch_mute)
    private val tvNickname: TextView? by lazyFindViewById(R.id.tv_nickname)
    private val tvAnnouncement: TextView? by lazyFindViewById(R.id.tv_announcement)
    private val btnLeave: Button? by lazyFindViewById(R.id.btn_leave_group)
    private val btnEditGroupInfo: Button? by lazyFindViewById(R.id.btn_edit_group_info)
    private val btnEditAnnouncement: Button? by lazyFindViewById(R.id.btn_edit_announcement)
    private val btnEditArrow: ImageView? by lazyFindViewById(R.id.btn_edit_arrow)

    override fun getLayoutId(): Int = R.layout.activity_group_detail
    
    override fun initView() {
        // The keys match the extras written by start. Either id may be absent, because start
        // accepts nulls.
        groupId = getString(INTENT_KEY_GROUP_ID)
        conversationId = getString(INTENT_KEY_CONVERSATION_ID)
        
        setTitle("详情")

        // Six cells per row. With the invite cell appended for admins, a group of 11 members fills
        // exactly two rows.
        rvMembers?.layoutManager = GridLayoutManager(this, 6)
        memberAdapter = GroupMemberAdapter(this)
        memberAdapter?.setOnItemClickListener { _, _, position ->
            val members = group?.members ?: return@setOnItemClickListener
            // Positions are checked against the real member list, which excludes the placeholder
            // that updateUI appends, so position members.size is the invite cell. With 5 members,
            // taps at 0 to 4 open profiles and a tap at 5 invites, but only for an admin or owner.
            if (position < members.size) {
                val member = members[position]
                OtherProfileActivity.start(this, member.user_id.toString())
            } else {
                if (group?.isAdminOrOwner() == true) {
                    inviteMembers()
                }
            }
        }
        rvMembers?.adapter = memberAdapter
        
        // Each change of the checked state sends a mute or unmute request through toggleMute.
        switchMute?.setOnCheckedChangeListener { _, checked ->
            toggleMute(checked)
        }
        
        llMemberCountContainer?.setOnClickListener {
            groupId?.let { id ->
                GroupMemberActivity.start(this, id)
            }
        }
        
        // Admins and owners open the announcement editor with the current text, and everyone else
        // gets the read-only announcement screen. The arrow below routes taps the same way.
        tvAnnouncement?.setOnClickListener {
            val announcement = group?.announcement
            if (group?.isAdminOrOwner() == true) {
                EditGroupAnnouncementActivity.start(this, groupId, announcement)
            } else {
                GroupAnnouncementActivity.start(this, announcement)
            }
        }
        
        btnEditArrow?.setOnClickListener {
            val announcement = group?.announcement
            if (group?.isAdminOrOwner() == true) {
                EditGroupAnnouncementActivity.start(this, groupId, announcement)
            } else {
                GroupAnnouncementActivity.start(this, announcement)
            }
        }
        
        findViewById<View>(R.id.ll_nickname)?.setOnClickListener {
            EditGroupNicknameActivity.start(this, groupId, group?.group_nickname)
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
        
        btnLeave?.setOnClickListener {
            showLeaveConfirmDialog()
        }
        
        btnEditGroupInfo?.setOnClickListener {
            showEditGroupInfoDialog()
        }
        
        btnEditAnnouncement?.setOnClickListener {
            EditGroupAnnouncementActivity.start(this, groupId, group?.announcement)
        }
    }

    /**
     * Initial load; onResume repeats both requests.
     */
    override fun initData() {
        getGroupDetail()
        getMuteStatus()
    }

    /**
     * Reloading on every resume refreshes the screen after returning from the name, nickname,
     * announcement and member screens started here.
     */
    override fun onResume() {
        super.onResume()
        getGroupDetail()
        getMuteStatus()
    }

    /**
     * Internal so the callbacks can trigger a reload after a successful change. The response goes
     * to GetGroupDetailCallback, which sets group and then calls updateUI.
     */
    internal fun getGroupDetail() {
        EasyHttp.get(this)
            .api(GetGroupDetailApi().apply {
                setGroupId(this@GroupDetailActivity.groupId)
            })
            .request(GetGroupDetailCallback(this))
    }

    /**
     * Redraws everything from group and does nothing while group is null. It can run many times,
     * so each part replaces what the previous run drew instead of adding to it.
     */
    internal fun updateUI() {
        val g = group ?: return

        GlideApp.with(this)
            .load(g.cover)
            .into(ivCover!!)
            
        GlideApp.with(this)
            .load(g.avatar)
            .into(ivAvatar!!)
            
        tvName?.text = g.name

        val isAdminOrOwner = g.isAdminOrOwner()
        // Owners and admins get the edit buttons and a tappable name, avatar and cover, while
        // others get the announcement arrow. The listeners are cleared in the else branch so that
        // ones set by an earlier run for an admin role do not linger.
        if (isAdminOrOwner) {
            btnEditGroupInfo?.visibility = View.VISIBLE
            btnEditAnnouncement?.visibility = View.VISIBLE
            btnEditArrow?.visibility = View.GONE
            tvName?.setOnClickListener { 
                EditGroupNameActivity.start(this, groupId, g.name)
            }
            ivAvatar?.setOnClickListener { selectAndUploadAvatar() }
            ivCover?.setOnClickListener { selectAndUploadCover() }
        } else {
            btnEditGroupInfo?.visibility = View.GONE
            btnEditAnnouncement?.visibility = View.GONE
            btnEditArrow?.visibility = View.VISIBLE
            tvName?.setOnClickListener(null)
            ivAvatar?.setOnClickListener(null)
            ivCover?.setOnClickListener(null)
        }

        bindTags(g.tags)

        // Copied into a mutable list so the placeholder can be appended without touching
        // group.members, which the click handler indexes.
        val members = g.members?.toMutableList() ?: mutableListOf()
        if (g.isAdminOrOwner()) {
            // Trailing placeholder entry shown as the invite cell
            members.add(GroupMemberBean(null, null, null, null, -1))
        }
        memberAdapter?.setData(members)

        // The count shown is the server's member_count, not the size of the loaded members list;
        // for example, 12 shows as 成员12人.
        tvGroupNumbers?.text = "成员${g.member_count}人"
        tvNickname?.text = g.group_nickname ?: "未设置"
        tvAnnouncement?.text = g.announcement ?: "暂无公告"

        // Only role 2 hides the leave button; every other role value shows it.
        btnLeave?.visibility = if (g.role == 2) View.GONE else View.VISIBLE
    }

    /**
     * Shows at most three non-blank tags. For example, ["a", " ", "b", "c", "d"] becomes a, b and
     * c, while a null or all-blank list hides the row.
     */
    private fun bindTags(tags: List<String>?) {
        flTags?.let { flexbox ->
            flexbox.removeAllViews()
            
            val validTags = tags?.filter { it.isNotBlank() }?.take(3) ?: emptyList()
            
            if (validTags.isEmpty()) {
                flexbox.visibility = View.GONE
                return
            }
            
            flexbox.visibility = View.VISIBLE
            
            validTags.forEach { tag ->
                val tagView = TextView(context).apply {
                    text = tag
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 10f
                    setPadding(
                        AppUtils.dpToPx(context, 6f),
                        AppUtils.dpToPx(context, 2f),
                        AppUtils.dpToPx(context, 6f),
                        AppUtils.dpToPx(context, 2f)
                    )
                    setBackgroundResource(R.drawable.bg_tag_orange)
                }
                
                val params = FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Right and bottom margins of 6dp keep tags apart both along a row and between
                    // rows when the flexbox wraps.
                    setMargins(0, 0, AppUtils.dpToPx(context, 6f), AppUtils.dpToPx(context, 6f))
                }
                
                tagView.layoutParams = params
                flexbox.addView(tagView)
            }
        }
    }

    private fun showDeleteConfirmDialog() {
        // Checked before the dialog so that no confirmation appears when there is no conversation
        // to clear.
        if (conversationId.isNullOrEmpty()) {
            toast("会话不存在")
            return
        }
        
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("确定删除聊天记录吗？")
            .setPositiveButton("确定") { _, _ ->
                deleteConversation()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteConversation() {
        if (conversationId.isNullOrEmpty()) {
            toast("会话不存在")
            return
        }

        // Clears the conversation's messages on the server. DeleteConversationCallback then
        // returns messages_cleared to the caller and closes this screen.
        EasyHttp.post(this)
            .api(ClearMessagesApi().apply {
                setConversationId(this@GroupDetailActivity.conversationId)
            }.build())
            .request(DeleteConversationCallback(this))
    }

    private fun getMuteStatus() {
        // Skipped when there is no conversation, so the switch keeps its layout default.
        if (conversationId.isNullOrEmpty()) {
            return
        }

        EasyHttp.get(this)
            .api(GetMuteStatusApi().apply {
                setConversationId(this@GroupDetailActivity.conversationId)
            })
            .request(GetMuteStatusCallback(this))
    }

    /**
     * Sends the state the switch now shows rather than flipping the server state.
     * ToggleMuteCallback receives the same flag for its toast.
     */
    private fun toggleMute(mute: Boolean) {
        if (conversationId.isNullOrEmpty()) {
            return
        }

        val api: BaseSignedApi = if (mute) {
            MuteConversationApi().apply { setConversationId(this@GroupDetailActivity.conversationId) }.build()
        } else {
            UnmuteConversationApi().apply { setConversationId(this@GroupDetailActivity.conversationId) }.build()
        }

        EasyHttp.post(this)
            .api(api)
            .request(ToggleMuteCallback(this, mute))
    }
    
    private fun inviteMembers() {
        // The picked users come back through onActivityResult.
        SelectUserActivity.start(this)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // An invite is sent only for request code 1001 with RESULT_OK and a non-empty
        // selected_user_ids list; cancelled or empty picks do nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val selectedIds = data?.getStringArrayListExtra("selected_user_ids")
            if (selectedIds != null && selectedIds.isNotEmpty()) {
                inviteUsersToGroup(selectedIds)
            }
        }
    }
    
    /**
     * Posts the selected ids to the group. On success, InviteUsersCallback reloads the group so
     * the new members appear.
     */
    private fun inviteUsersToGroup(userIds: List<String>) {
        if (groupId.isNullOrEmpty()) {
            toast("群组ID不存在")
            return
        }
        
        toast("正在邀请...")
        
        EasyHttp.post(this)
            .api(InviteGroupMembersApi().apply {
                setGroupId(this@GroupDetailActivity.groupId)
                setUserIds(userIds)
            }.build())
            .request(InviteUsersCallback(this))
    }
    
    private fun selectAndUploadAvatar() {
        ImageSelectActivity.start(this, 1, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: MutableList<String>) {
                if (data.isEmpty()) {
                    return
                }
                val uri = data[0]
                if (uri.startsWith("content://")) {
                    // lifecycleScope cancels the conversion if the activity is destroyed first.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val imageFile = AppUtils.uriToFile(this@GroupDetailActivity, Uri.parse(uri))
                        withContext(Dispatchers.Main) {
                            if (imageFile != null && imageFile.exists()) {
                                uploadAvatar(imageFile)
                            } else {
                                toast("无法加载选中的图片")
                            }
                        }
                    }
                } else {
                    val imageFile = File(uri)
                    if (imageFile.exists()) {
                        uploadAvatar(imageFile)
                    } else {
                        toast("文件不存在")
                    }
                }
            }
        })
    }
    
    /**
     * Same flow as selectAndUploadAvatar, ending in uploadCover.
     */
    private fun selectAndUploadCover() {
        ImageSelectActivity.start(this, 1, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: MutableList<String>) {
                if (data.isEmpty()) {
                    return
                }
                val uri = data[0]
                if (uri.startsWith("content://")) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        val imageFile = AppUtils.uriToFile(this@GroupDetailActivity, Uri.parse(uri))
                        withContext(Dispatchers.Main) {
                            if (imageFile != null && imageFile.exists()) {
                                uploadCover(imageFile)
                            } else {
                                toast("无法加载选中的图片")
                            }
                        }
                    }
                } else {
                    val imageFile = File(uri)
                    if (imageFile.exists()) {
                        uploadCover(imageFile)
                    } else {
                        toast("文件不存在")
                    }
                }
            }
        })
    }
    
    /**
     * Uploads with the "album" argument. On success the returned URL is saved to the group by
     * updateGroupAvatar; on error only a toast is shown, and the group keeps its old avatar.
     */
    internal fun uploadAvatar(imageFile: File) {
        toast("正在上传头像...")
        
        // Progress arrives as a fraction, so 0.425 is logged as 42% because toInt truncates.
        QiniuUploadManager.uploadImage(
            this,
            imageFile,
            "album",
            { progress ->
                Timber.d("GroupDetailActivity 上传进度: ${(progress * 100).toInt()}%")
            },
            { url ->
                Timber.d("GroupDetailActivity 头像上传成功: $url")
                updateGroupAvatar(url)
            },
            { error ->
                Log.e("GroupDetailActivity", "头像上传失败: $error")
                toast("上传失败，请重试")
            }
        )
    }
    
    /**
     * Mirrors uploadAvatar, saving the URL through updateGroupCover instead.
     */
    internal fun uploadCover(imageFile: File) {
        toast("正在上传封面...")
        
        QiniuUploadManager.uploadImage(
            this,
            imageFile,
            "album",
            { progress ->
                Timber.d("GroupDetailActivity 上传进度: ${(progress * 100).toInt()}%")
            },
            { url ->
                Timber.d("GroupDetailActivity 封面上传成功: $url")
                updateGroupCover(url)
            },
            { error ->
                Log.e("GroupDetailActivity", "封面上传失败: $error")
                toast("上传失败，请重试")
            }
        )
    }
    
    /**
     * Sets only the avatar on UpdateGroupApi. UpdateGroupAvatarCallback reloads the group so the
     * new image is drawn from server data.
     */
    private fun updateGroupAvatar(avatarUrl: String) {
        EasyHttp.post(this)
            .api(UpdateGroupApi().apply {
                setGroupId(this@GroupDetailActivity.groupId)
                setAvatar(avatarUrl)
            }.build())
            .request(UpdateGroupAvatarCallback(this))
    }
    
    /**
     * Sets only the cover; UpdateGroupCoverCallback reloads the group afterwards.
     */
    private fun updateGroupCover(coverUrl: String) {
        EasyHttp.post(this)
            .api(UpdateGroupApi().apply {
                setGroupId(this@GroupDetailActivity.groupId)
                setCover(coverUrl)
            }.build())
            .request(UpdateGroupCoverCallback(this))
    }

    private fun showLeaveConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("确定要退出群聊吗？")
            .setPositiveButton("确定") { _, _ ->
                leaveGroup()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * LeaveGroupCallback closes the screen once the server confirms.
     */
    private fun leaveGroup() {
        EasyHttp.post(this)
            .api(LeaveGroupApi().apply {
                setGroupId(this@GroupDetailActivity.groupId)
            }.build())
            .request(LeaveGroupCallback(this))
    }

    /**
     * Menu entries are matched by their label text, so renaming an entry in setList needs the same
     * change in the when below.
     */
    private fun showEditGroupInfoDialog() {
        MenuDialog.Builder(this)
            .setList("编辑群名称", "编辑群头像", "编辑群封面")
            .setListener(object : MenuDialog.OnListener<String> {
                override fun onSelected(dialog: BaseDialog, position: Int, data: String) {
                    when (data) {
                        "编辑群名称" -> {
                            EditGroupNameActivity.start(this@GroupDetailActivity, groupId, group?.name)
                        }
                        "编辑群头像" -> {
                            selectAndUploadAvatar()
                        }
                        "编辑群封面" -> {
                            selectAndUploadCover()
                        }
                    }
                }
            })
            .show()
    }

    companion object {
        private const val INTENT_KEY_GROUP_ID = "group_id"
        private const val INTENT_KEY_CONVERSATION_ID = "conversation_id"

        /**
         * Both ids may be null. The screen opens anyway, and the actions that need a missing id
         * are skipped or show a toast. An Activity caller with a [requestCode] gets the result (messages_cleared).
         */
        fun start(context: Context, groupId: String?, conversationId: String?, requestCode: Int = -1) {
            val intent = Intent(context, GroupDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_GROUP_ID, groupId)
            intent.putExtra(INTENT_KEY_CONVERSATION_ID, conversationId)
            // With the default requestCode of -1, startActivityForResult delivers no result,
            // because Android only returns results for codes of zero or more.
            if (context is Activity) context.startActivityForResult(intent, requestCode) else context.startActivity(intent)
        }
    }
}
