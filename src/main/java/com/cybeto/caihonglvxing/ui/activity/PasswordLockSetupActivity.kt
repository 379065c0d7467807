/*
 * Takes a four-character password typed twice and saves it through PasswordLockManager only when
 * both trimmed entries are exactly four characters long and match, then closes the screen.
 */
package com.cybeto.caihonglvxing.ui.activity

import android.view.View
import android.widget.EditText
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.PasswordLockManager
import com.hjq.base.ktx.lazyFindViewById

class PasswordLockSetupActivity : AppActivity() {

    private val etFirst by lazyFindViewById<EditText>(R.id.et_password_lock_first)
    private val etSecond by lazyFindViewById<EditText>(R.id.et_password_lock_second)
    private val btnSave by lazyFindViewById<View>(R.id.btn_password_lock_save)

    override fun getLayoutId(): Int = R.layout.password_lock_setup_activity

    override fun initView() {
        setTitle("设置密码")
        setOnClickListener(btnSave)
    }

    override fun initData() {
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btn_password_lock_save) {
            commitPassword()
        }
    }

    private fun commitPassword() {
        // A missing view or null text becomes an empty string, so it fails the length check below
        // instead of throwing.
        val first = etFirst?.text?.toString()?.trim().orEmpty()
        val second = etSecond?.text?.toString()?.trim().orEmpty()
        // Only the length is checked here. For example, "123" in either field stops the save with
        // a prompt.
        if (first.length != 4 || second.length != 4) {
            toast("请输入4位数字密码")
            return
        }
        if (first != second) {
            toast("两次输入不一致")
            return
        }
        // The password is stored only after both checks pass, and finish() closes the screen right
        // after.
        PasswordLockManager.setPassword(this, first)
        toast("密码已生效")
        finish()
    }
}
