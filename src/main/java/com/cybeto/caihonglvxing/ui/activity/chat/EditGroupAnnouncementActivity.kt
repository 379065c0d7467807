/*
 * Edits a group announcement. start passes the group id and current text as extras, and initView
 * puts that text into the EditText. The save button trims the input and posts it with
 * UpdateGroupApi. The page closes only when the server reports success.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.UpdateGroupApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

class EditGroupAnnouncementActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_GROUP_ID = "group_id"
        private const val INTENT_KEY_ANNOUNCEMENT = "announcement"

        /**
         * Both arguments may be null; they are put into the intent as given.
         */
        fun start(context: Context, groupId: String?, announcement: String?) {
            val intent = Intent(context, EditGroupAnnouncementActivity::class.java)
            intent.putExtra(INTENT_KEY_GROUP_ID, groupId)
            intent.putExtra(INTENT_KEY_ANNOUNCEMENT, announcement)
            context.startActivity(intent)
        }
    }

    private val etAnnouncement: EditText? by lazyFindViewById(R.id.et_group_announcement)
    private val btnSave: Button? by lazyFindViewById(R.id.btn_save)

    private var groupId: String? = null

    override fun getLayoutId(): Int = R.layout.activity_edit_group_announcement

    override fun initView() {
        setTitle("群公告")

        // Reads the values under the same keys that start wrote, and keeps the group id for use
        // when saving.
        groupId = getString(INTENT_KEY_GROUP_ID)
        val announcement = getString(INTENT_KEY_ANNOUNCEMENT)

        // 设置当前公告内容
        etAnnouncement?.setText(announcement)

        // 保存按钮点击事件
        btnSave?.setOnClickListener {
            // Surrounding whitespace is removed, so "  hi " is sent as "hi". Blank input is sent
            // as an empty string.
            val newAnnouncement = etAnnouncement?.text?.toString()?.trim() ?: ""
            updateAnnouncement(newAnnouncement)
        }
    }

    override fun initData() {
    }

    /**
     * 更新群公告
     */
    private fun updateAnnouncement(announcement: String) {
        val api = UpdateGroupApi().apply {
            setGroupId(groupId)
            setAnnouncement(announcement)
        }

        EasyHttp.post(this)
            .api(api.build())
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this) {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    // Only the success branch calls finish, so on any other reply the page stays
                    // open with the typed text still there.
                    if (result.isRequestSuccess) {
                        toast("已更新")
                        finish()
                    }
                }
            })
    }
}
