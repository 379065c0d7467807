/*
 * Lets the user rename a group. The launcher passes the group id and the current name as intent
 * extras, and initView puts the name in an editable field. The save button trims the input and, if
 * anything is left, posts it with the stored group id through UpdateGroupApi. The screen closes
 * only after the server marks the request successful.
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

/**
 * 编辑群名称
 */
class EditGroupNameActivity : AppActivity() {

    private val etName: EditText? by lazyFindViewById(R.id.et_group_name)
    private val btnSave: Button? by lazyFindViewById(R.id.btn_save)

    /**
     * Read once from the launching intent in initView and sent with every save; it stays null if
     * the extra was absent.
     */
    private var groupId: String? = null

    companion object {
        private const val INTENT_KEY_GROUP_ID = "group_id"
        private const val INTENT_KEY_NAME = "group_name"

        /**
         * Both values travel as intent extras under the keys above, which initView reads back;
         * either may be null.
         */
        fun start(context: Context, groupId: String?, name: String?) {
            val intent = Intent(context, EditGroupNameActivity::class.java)
            intent.putExtra(INTENT_KEY_GROUP_ID, groupId)
            intent.putExtra(INTENT_KEY_NAME, name)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_group_name

    override fun initView() {
        setTitle("群名称")
        groupId = getString(INTENT_KEY_GROUP_ID)
        etName?.setText(getString(INTENT_KEY_NAME))

        btnSave?.setOnClickListener {
            // Trimming first means input of only spaces counts as empty and is rejected with a
            // toast instead of being sent.
            val newName = etName?.text?.toString()?.trim()
            if (newName.isNullOrEmpty()) {
                toast("请输入群名称")
                return@setOnClickListener
            }
            updateName(newName)
        }
    }

    override fun initData() {}

    private fun updateName(name: String) {
        EasyHttp.post(this)
            .api(UpdateGroupApi().apply {
                setGroupId(this@EditGroupNameActivity.groupId)
                setName(name)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // A response that arrives but is not marked successful leaves the screen open
                    // with the text in place.
                    if (result.isRequestSuccess()) {
                        toast("已更新")
                        finish()
                    }
                }
            })
    }
}
