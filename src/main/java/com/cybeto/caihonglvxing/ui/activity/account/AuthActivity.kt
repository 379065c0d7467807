/*
 * Checks a name and an ID card number, asks the server for a certify id, runs the Alipay face
 * verification with that id, and then asks the server for the outcome. Separate callback classes
 * that receive this activity join the steps. startVerify is the step after a certify id arrives,
 * and checkVerifyResult is the step after the face check. handleVerifyLimitError decides which
 * server refusals this screen shows itself.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.widget.Button
import android.widget.EditText
import com.alipay.face.api.ZIMFacade
import com.alipay.face.api.ZIMFacadeBuilder
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.verify.CheckVerifyResultApi
import com.cybeto.caihonglvxing.http.api.verify.GetCertifyIdApi
import com.cybeto.caihonglvxing.http.exception.ResultException
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp

/**
 * 实名认证：填写姓名和身份证号 → 获取认证 ID → 支付宝人脸核身 → 服务端查询结果
 */
class AuthActivity : AppActivity() {

    private val etName: EditText? by lazyFindViewById(R.id.et_name)
    private val etIdCard: EditText? by lazyFindViewById(R.id.et_id_card)
    private val btnSubmit: Button? by lazyFindViewById(R.id.btn_submit)

    override fun getLayoutId(): Int = R.layout.activity_auth

    override fun initView() {
        setTitle("实名认证")
        btnSubmit?.setOnClickListener { requestCertifyId() }
    }

    override fun initData() {
    }

    private fun requestCertifyId() {
        // A missing view and blank input both give an empty string, so both are caught by the
        // checks below.
        val name = etName?.text?.toString()?.trim().orEmpty()
        val idCard = etIdCard?.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            toast("请输入真实姓名")
            return
        }
        // 18 digits, or 17 digits and an X check character.
        if (!Regex("^\\d{17}[\\dXx]$").matches(idCard)) {
            toast("请输入正确的身份证号")
            return
        }
        // The ID number is upper-cased so that a lowercase x check character is sent as X. The
        // face SDK's device meta info is sent along with the certify request.
        EasyHttp.post(this)
            .api(
                GetCertifyIdApi()
                    .setModel("android")
                    .setCertName(name)
                    .setCertNo(idCard.uppercase())
                    .setMetaInfo(ZIMFacade.getMetaInfos(this))
                    .build()
            )
            .request(RequestCertifyIdCallback(this))
    }

    /** 拉起人脸核身，结果交给 StartVerifyCallback */
    fun startVerify(certifyId: String) {
        ZIMFacadeBuilder.create(this).verify(certifyId, true, StartVerifyCallback(this, certifyId))
    }

    /** 人脸核身通过后向服务端确认结果 */
    fun checkVerifyResult(certifyId: String) {
        EasyHttp.post(this)
            .api(CheckVerifyResultApi().setCertifyId(certifyId).build())
            .request(CheckVerifyResultCallback(this))
    }

    /**
     * A server refusal that mentions the daily count / limit is shown as it is and reported as
     * handled (true); anything else goes to the default failure handling (false).
     */
    fun handleVerifyLimitError(throwable: Throwable): Boolean {
        if (throwable !is ResultException) return false
        val message = throwable.message ?: return false
        // Only ResultException messages that contain one of these three words count. For example,
        // a refusal saying the daily 次数 is used up is toasted here instead of going to the default
        // handler.
        if (message.contains("次数") || message.contains("上限") || message.contains("频繁")) {
            toast(message)
            return true
        }
        return false
    }
}
