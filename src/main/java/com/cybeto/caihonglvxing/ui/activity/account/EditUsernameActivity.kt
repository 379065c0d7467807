/*
 * Lets the user change a nickname and save it to the server. start passes the old nickname in the
 * intent. initData puts it into currentUsername and the text field. The save button calls
 * saveUsername, which rejects a blank name, closes without a request when nothing changed, and
 * otherwise posts UpdateProfileApi. The screen closes only when the server reports success.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.UpdateProfileApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 修改昵称页面
 */
class EditUsernameActivity : AppActivity() {

    companion object {
        /**
         * Both start and initData use this key, so the old nickname only arrives if they stay the
         * same.
         */
        private const val INTENT_KEY_USERNAME = "username"

        fun start(context: Context, username: String?) {
            val intent = Intent(context, EditUsernameActivity::class.java)
            intent.putExtra(INTENT_KEY_USERNAME, username)
            context.startActivity(intent)
        }
    }

    private val etUsername: EditText? by lazyFindViewById(R.id.et_username)
    private val btnSave: View by lazyFindViewById(R.id.btn_save)

    private var currentUsername: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_username
    }

    override fun initView() {
        setOnClickListener(btnSave)
    }

    override fun initData() {
        // A missing extra becomes "", so currentUsername is not null after this.
        currentUsername = intent.getStringExtra(INTENT_KEY_USERNAME) ?: ""
        etUsername?.setText(currentUsername)
        // Puts the cursor at the end of the text, for example at 3 for "abc", or at 0 if the field
        // is missing.
        etUsername?.setSelection(etUsername?.text?.length ?: 0)
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> {
                saveUsername()
            }
        }
    }

    private fun saveUsername() {
        // Spaces at either end are removed, so " Tom " is saved as "Tom".
        val username = etUsername?.text?.toString()?.trim() ?: ""
        if (username.isEmpty()) {
            toast("昵称不能为空")
            return
        }
        if (username == currentUsername) {
            finish()
            return
        }

        EasyHttp.post(this)
            .api(UpdateProfileApi().setUsername(username).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // A response can arrive without the save succeeding, so the result is checked.
                    // On failure the screen stays open to allow a retry.
                    if (result.isRequestSuccess()) {
                        toast("保存成功")
                        finish()
                    } else {
                        toast(result.message ?: "保存失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // Runs the proxy's own failure handling first, then shows this message.
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }
}
