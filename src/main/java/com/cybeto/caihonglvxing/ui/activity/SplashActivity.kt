package com.cybeto.caihonglvxing.ui.activity

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.manager.InitManager
import com.cybeto.caihonglvxing.manager.PasswordLockManager
import com.cybeto.caihonglvxing.ui.activity.common.BrowserActivity
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.cybeto.caihonglvxing.ui.fragment.home.HomeMessageFragment
import com.hjq.base.BaseDialog

/**
 * 闪屏界面：首次启动先征得用户协议与隐私政策的同意，再进入首页（开启密码锁时先验证密码）
 *
 * Also reached from RestartActivity and from a tapped push notification, whose extras arrive as
 * the "push_extra" string and open the message tab.
 */
class SplashActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_PUSH_EXTRA = "push_extra"
    }

    override fun getLayoutId(): Int {
        return R.layout.splash_activity
    }

    override fun initView() {
    }

    override fun initData() {
        if (InitManager.isAgreePrivacy(application)) {
            enterApp()
        } else {
            showPrivacyAgreement()
        }
    }

    /**
     * Agreeing records the consent and starts the SDKs that wait for it; refusing closes the app.
     */
    private fun showPrivacyAgreement() {
        val userAgreement = getString(R.string.privacy_agreement_user_agreement)
        val privacyPolicy = getString(R.string.privacy_agreement_privacy_policy)
        val content = SpannableString(getString(R.string.privacy_agreement_content, userAgreement, privacyPolicy))
        setLinkSpan(content, userAgreement, getString(R.string.privacy_agreement_user_agreement_link))
        setLinkSpan(content, privacyPolicy, getString(R.string.privacy_agreement_privacy_policy_link))

        MessageDialog.Builder(this)
            .setTitle(getString(R.string.privacy_agreement_title))
            .setMessage(content)
            .setConfirm(R.string.privacy_agreement_agree)
            .setCancel(R.string.privacy_agreement_disagree)
            .setCancelable(false)
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    InitManager.setAgreePrivacy(application, true)
                    InitManager.initSdk(application)
                    enterApp()
                }

                override fun onCancel(dialog: BaseDialog) {
                    finish()
                }
            })
            .show()
    }

    /**
     * Makes the first occurrence of [title] in [content] open [url] in the browser screen.
     */
    private fun setLinkSpan(content: SpannableString, title: String, url: String) {
        val start = content.indexOf(title)
        if (start < 0) return
        content.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                BrowserActivity.start(this@SplashActivity, url)
            }
        }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * A set password lock is verified first, and its screen opens home afterwards; otherwise home
     * opens at once, on the message tab when a notification brought the user here.
     */
    private fun enterApp() {
        if (PasswordLockManager.isEnabled(this) && !PasswordLockManager.getPassword(this).isNullOrEmpty()) {
            PasswordLockVerifyActivity.startForLaunch(this)
        } else if (!getString(INTENT_KEY_PUSH_EXTRA).isNullOrEmpty()) {
            HomeActivity.start(this, HomeMessageFragment::class.java)
        } else {
            HomeActivity.start(this)
        }
        finish()
    }
}
