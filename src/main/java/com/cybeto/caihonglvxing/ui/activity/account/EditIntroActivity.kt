/*
 * Shows the user's current self-introduction in an editable field and saves a changed version to
 * the profile. The starting text comes from an intent extra and is kept in currentIntro. saveIntro
 * compares against it to skip the network call when nothing changed, and a successful save closes
 * the screen.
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
 * 编辑自我介绍
 */
class EditIntroActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_INTRO = "intro"

        /**
         * A null intro is still stored under the key as null, and initData turns it into an empty
         * string.
         */
        fun start(context: Context, intro: String?) {
            val intent = Intent(context, EditIntroActivity::class.java)
            intent.putExtra(INTENT_KEY_INTRO, intro)
            context.startActivity(intent)
        }
    }

    private val etIntro: EditText? by lazyFindViewById(R.id.et_intro)
    private val btnSave: View by lazyFindViewById(R.id.btn_save)
    private var currentIntro: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_intro
    }

    override fun initView() {
        setOnClickListener(btnSave)
    }

    override fun initData() {
        currentIntro = intent.getStringExtra(INTENT_KEY_INTRO) ?: ""
        etIntro?.setText(currentIntro)
        // Moves the cursor to the end of the loaded text so typing continues after it; the
        // position falls back to 0 when the field is missing.
        etIntro?.setSelection(etIntro?.text?.length ?: 0)
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> saveIntro()
        }
    }

    private fun saveIntro() {
        // The edited text is trimmed but currentIntro is not, so spaces at the ends of the
        // original count as a change: an unedited " hi " becomes "hi" and is sent.
        val intro = etIntro?.text?.toString()?.trim() ?: ""
        // 如果没有修改，直接返回
        if (intro == currentIntro) {
            finish()
            return
        }
        
        EasyHttp.post(this)
            .api(UpdateProfileApi().setIntro(intro).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    when {
                        // Only a success flag in the response closes the screen. Otherwise the
                        // server message or a fallback is shown and editing can continue.
                        result.isRequestSuccess() -> {
                            toast("保存成功")
                            finish()
                        }
                        else -> toast(result.getMessage() ?: "保存失败")
                    }
                }
                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }
}
