/*
 * Settings screen that turns the app's password lock on or off and links to the lock setup screen.
 * The switch mirrors PasswordLockManager's stored state. syncState runs in initData and again on
 * every resume, so changes made in PasswordLockSetupActivity appear on return. While syncState
 * sets the switch from code, the switchUpdating flag stops the change listener from treating that
 * as a user toggle and writing back to the manager.
 */
package com.cybeto.caihonglvxing.ui.activity

import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.manager.PasswordLockManager
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.startActivity
import com.hjq.custom.widget.layout.SettingBar

class PasswordLockActivity : AppActivity() {

    private val switchLockView: SwitchCompat? by lazy { findViewById(R.id.switch_password_lock) }
    private val optionContainer: View? by lazy { findViewById(R.id.ll_password_lock_options) }
    private val optionView: SettingBar? by lazy { findViewById(R.id.sb_password_lock_type) }

    /**
     * Set to true only while syncState assigns isChecked, so the listener set in initView returns
     * early for programmatic changes.
     */
    private var switchUpdating = false

    override fun getLayoutId(): Int {
        return R.layout.password_lock_activity
    }

    override fun initView() {
        setTitle("密码锁")
        optionView?.setEndDrawable(getArrowDrawable())
        setOnClickListener(optionView)
        switchLockView?.setOnCheckedChangeListener { _, isChecked ->
            if (switchUpdating) {
                return@setOnCheckedChangeListener
            }
            handleSwitchChanged(isChecked)
        }
    }

    override fun initData() {
        syncState()
    }

    override fun onResume() {
        super.onResume()
        syncState()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.sb_password_lock_type -> {
                startActivity(this, PasswordLockSetupActivity::class.java)
            }
            else -> {
            }
        }
    }

    private fun syncState() {
        val enabled: Boolean = PasswordLockManager.isEnabled(this)
        // Without this guard, setting isChecked would call handleSwitchChanged and write the
        // current state back to the manager.
        switchUpdating = true
        switchLockView?.isChecked = enabled
        switchUpdating = false
        updateOptionsVisibility(enabled)
    }

    /**
     * Turning the switch on with no stored password saves the default password and shows it in a
     * dialog. With a stored password, the lock is simply enabled. Turning the switch off disables
     * the lock.
     */
    private fun handleSwitchChanged(isChecked: Boolean) {
        if (isChecked) {
            val password = PasswordLockManager.getPassword(this)
            if (password.isNullOrEmpty()) {
                PasswordLockManager.setPassword(this, DEFAULT_PASSWORD)
                showDefaultPasswordDialog()
            } else {
                PasswordLockManager.setEnabled(this, true)
            }
        } else {
            PasswordLockManager.setEnabled(this, false)
        }
        // Option visibility follows the switch position the user chose, not a fresh read from the
        // manager.
        updateOptionsVisibility(isChecked)
    }

    private fun updateOptionsVisibility(enabled: Boolean) {
        optionContainer?.visibility = if (enabled) View.VISIBLE else View.GONE
        // The lock-type row shows the "使用中" status text only while the lock is on, and an empty
        // string otherwise.
        optionView?.endText = if (enabled) "使用中" else ""
    }

    private fun showDefaultPasswordDialog() {
        // The dialog's title is the default password itself, so the user can see the code that was
        // just stored.
        MessageDialog.Builder(this)
            .setTitle(DEFAULT_PASSWORD)
            .setMessage("已开启默认密码，可随时更改。")
            .setConfirm(getString(R.string.common_confirm))
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    dialog.dismiss()
                }
            })
            .show()
    }

    private fun getArrowDrawable(): Drawable? {
        // Under a right-to-left layout, the row's trailing arrow points left.
        return if (resources.configuration.layoutDirection ==
            View.LAYOUT_DIRECTION_RTL) {
            getDrawable(R.drawable.arrows_left_ic)
        } else {
            getDrawable(R.drawable.arrows_right_ic)
        }
    }

    companion object {
        private const val DEFAULT_PASSWORD: String = "1234"
    }
}
