/*
 * Lets the user bind a phone number by requesting an SMS code and then submitting the phone and
 * code to the server. initView sends taps on the countdown view and the commit button to onClick,
 * and registers both text fields with InputTextManager, which calls isInputValid whenever either
 * field changes. Tapping the countdown view posts GetCodeApi and starts the countdown only after
 * the request succeeds. Tapping commit, or pressing Done in the code field, checks both lengths
 * again, hides the keyboard and posts BindPhoneApi. A successful bind shows a short tip dialog and
 * closes the activity when the dialog is dismissed.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.BindPhoneApi
import com.cybeto.caihonglvxing.http.api.GetCodeApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.dialog.common.TipsDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.ktx.hideKeyboard
import com.hjq.core.manager.InputTextManager
import com.hjq.custom.widget.view.CountdownView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 *    desc   : 绑定手机号
 */
class BindPhoneActivity : AppActivity(), TextView.OnEditorActionListener {

    /**
     * Each view is looked up from the layout when first used, and is nullable, so every use goes
     * through ?. or a null check.
     */
    private val phoneView: EditText? by lazyFindViewById(R.id.et_bind_phone_phone)
    private val codeView: EditText? by lazyFindViewById(R.id.et_bind_phone_code)
    private val countdownView: CountdownView? by lazyFindViewById(R.id.cv_bind_phone_countdown)
    private val commitView: Button? by lazyFindViewById(R.id.btn_bind_phone_commit)

    override fun getLayoutId(): Int {
        return R.layout.activity_bind_phone
    }

    override fun initView() {
        // Both views send their taps to onClick, whose when tells them apart by identity.
        setOnClickListener(countdownView, commitView)
        // Done is handled only on the code field; the phone field keeps its default editor
        // behaviour.
        codeView?.setOnEditorActionListener(this)
        // setMain needs a non-null view, hence this guard and the !! below it.
        if (commitView != null) {
            InputTextManager.with(this)
                .addView(phoneView)
                .addView(codeView)
                .setMain(commitView!!)
                .setListener(object : InputTextManager.OnInputTextListener {
                    /**
                     * 当输入框的内容有变化时回调
                     *
                     * @param manager            输入管理类对象
                     */
                    override fun onInputChange(manager: InputTextManager): Boolean {
                        // Runs on every change in either field; onClick checks the same lengths
                        // again before sending anything.
                        return isInputValid()
                    }
                })
                .build()
        }
    }

    override fun initData() {
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view) {
            countdownView -> {
                // Only the length is checked, so any 11 characters pass; a wrong length shakes the
                // field and no request is sent.
                if (phoneView?.text.toString().length != 11) {
                    phoneView?.startAnimation(
                        AnimationUtils.loadAnimation(
                            context,
                            R.anim.shake_anim
                        )
                    )
                    toast(R.string.common_phone_input_error)
                    return
                }

                EasyHttp.post(this)
                    .api(GetCodeApi().apply {
                        setPhone(phoneView?.text.toString())
                        setScene(1)
                    })
                    .request(object : HttpCallbackProxy<HttpData<Any?>>(this) {
                        override fun onHttpSuccess(data: HttpData<Any?>) {
                            // 验证码发送成功
                            toast(R.string.common_code_send_hint)
                            // The countdown starts only in the success callback, so a failed
                            // request leaves it idle.
                            countdownView?.start()
                        }
                    })
            }
            commitView -> {
                // The lengths are checked again here instead of relying on the button state; a bad
                // phone shakes the field, while a bad code only shows a toast.
                if (phoneView?.text.toString().length != 11) {
                    phoneView?.startAnimation(
                        AnimationUtils.loadAnimation(
                            context,
                            R.anim.shake_anim
                        )
                    )
                    toast(R.string.common_phone_input_error)
                    return
                }

                // 短信验证码格式错误
                if (codeView?.text.toString().length != resources.getInteger(R.integer.sms_code_max_length)) {
                    toast(R.string.common_code_error_hint)
                    return
                }

                // 隐藏软键盘
                hideKeyboard(currentFocus)
                // 提交绑定手机
                EasyHttp.post(this)
                    .api(BindPhoneApi().apply {
                        // Both values are read after the checks above, so they are exactly the
                        // strings whose lengths were validated.
                        setPhone(phoneView?.text.toString())
                        setCode(codeView?.text.toString())
                    })
                    .request(object : HttpCallbackProxy<HttpData<Any?>>(this){
                        // finish() runs from the dismiss listener, so the activity stays open
                        // while the dialog shows for its 2000 ms duration.
                        override fun onHttpSuccess(data: HttpData<Any?>) {
                            // 绑定成功，提示后关闭当前页面
                            TipsDialog.Builder(this@BindPhoneActivity)
                                .setIcon(TipsDialog.ICON_FINISH)
                                .setMessage(R.string.phone_reset_commit_succeed)
                                .setDuration(2000)
                                .addOnDismissListener {
                                    finish()
                                }
                                .show()
                        }
                    })
            }
        }
    }

    /**
     * Returns true to consume the Done action; any other action, or a missing or disabled commit
     * button, returns false and leaves the event to the editor.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // 判断是否是我们要监听的事件
        if (actionId == EditorInfo.IME_ACTION_DONE && commitView != null && commitView!!.isEnabled
        ) {
            // Reuses the commit branch of onClick, so the same checks and request apply.
            onClick(commitView!!)
            return true
        }
        return false
    }

    /**
     * 判断手机号和验证码的长度是否符合要求
     */
    private fun isInputValid(): Boolean {
        // A missing view counts as length 0 and makes the result false. For example, a
        // 10-character phone fails whatever the code field holds.
        return (phoneView?.text?.length ?: 0) == 11 &&
                (codeView?.text?.length ?: 0) == resources.getInteger(R.integer.sms_code_max_length)
    }
}
