/*
 * Lets the user change their own nickname within a group. The group id and the current nickname
 * come in as intent extras, and the nickname is prefilled in the input. Saving trims the text,
 * refuses an empty result, and posts the id and nickname through UpdateGroupNicknameApi. A toast
 * is shown and the screen finishes only when the response reports success.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.UpdateGroupNicknameApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 编辑群昵称
 */
class EditGroupNicknameActivity : AppActivity() {

    private val etNickname: EditText? by lazyFindViewById(R.id.et_group_nickname)
    private val btnSave: Button? by lazyFindViewById(R.id.btn_save)

    /**
     * Taken from the intent during initView and reused unchanged for each save request, even when
     * it is null.
     */
    private var groupId: String? = null

    companion object {
        private const val INTENT_KEY_GROUP_ID = "group_id"
        private const val INTENT_KEY_NICKNAME = "group_nickname"

        /**
         * The keys used here must match the ones initView reads, or the field opens empty and the
         * group id is null.
         */
        fun start(context: Context, groupId: String?, nickname: String?) {
            val intent = Intent(context, EditGroupNicknameActivity::class.java)
            intent.putExtra(INTENT_KEY_GROUP_ID, groupId)
            intent.putExtra(INTENT_KEY_NICKNAME, nickname)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_group_nickname

    override fun initView() {
        setTitle("群昵称")
        groupId = getString(INTENT_KEY_GROUP_ID)
        etNickname?.setText(getString(INTENT_KEY_NICKNAME))

        btnSave?.setOnClickListener {
            // Whitespace-only input trims to an empty string, so it hits the toast and no request
            // is sent.
            val newNickname = etNickname?.text?.toString()?.trim()
            if (newNickname.isNullOrEmpty()) {
                toast("请输入群昵称")
                return@setOnClickListener
            }
            updateNickname(newNickname)
        }
    }

    override fun initData() {}

    private fun updateNickname(nickname: String) {
        EasyHttp.post(this)
            .api(UpdateGroupNicknameApi().apply {
                setGroupId(this@EditGroupNicknameActivity.groupId)
                setGroupNickname(nickname)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // If the server answers without success, nothing happens here and the user can
                    // edit and save again.
                    if (result.isRequestSuccess()) {
                        toast("已更新")
                        finish()
                    }
                }
            })
    }
}
