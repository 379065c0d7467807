/*
 * Lets the user turn points into a withdrawal request. The point balance arrives as an Intent
 * extra, the typed amount is clamped to that balance, and the money and remaining-points labels
 * are recalculated on every edit. Submitting checks the amount, the 100-point threshold, the
 * account and the name in turn, then posts WithdrawalApi behind a loading dialog. On success a
 * message dialog is shown whose confirm button closes the screen; on failure a toast is shown.
 * totalPoints and currentPoints are the state shared by the text watcher, the label updaters and
 * the withdraw-all button.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.points.WithdrawalApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 提现页面Activity
 */
class WithdrawalActivity : AppActivity() {

    companion object {
        /**
         * Key shared by start and initView. initView falls back to 0 when the extra is missing,
         * and then every amount fails the checks in submitWithdrawal.
         */
        private const val INTENT_KEY_TOTAL_POINTS = "total_points"

        fun start(context: Context, totalPoints: Int) {
            val intent = Intent(context, WithdrawalActivity::class.java)
            intent.putExtra(INTENT_KEY_TOTAL_POINTS, totalPoints)
            context.startActivity(intent)
        }
    }

    private val etPoints: EditText? by lazyFindViewById(R.id.et_points)
    private val tvMoney: TextView? by lazyFindViewById(R.id.tv_money)
    private val tvRemainingPoints: TextView? by lazyFindViewById(R.id.tv_remaining_points)
    private val tvWithdrawAll: TextView? by lazyFindViewById(R.id.tv_withdraw_all)
    private val etAliAccount: EditText? by lazyFindViewById(R.id.et_ali_account)
    private val etName: EditText? by lazyFindViewById(R.id.et_name)
    private val btnSubmit: TextView? by lazyFindViewById(R.id.btn_submit)

    private var totalPoints: Int = 0
    /**
     * Amount last accepted by the text watcher, never above totalPoints. It feeds the labels only,
     * because submitWithdrawal reads the field again.
     */
    private var currentPoints: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_withdrawal
    }

    override fun initView() {
        // Read before the first label update so the remaining-points text starts at the full
        // balance.
        totalPoints = getInt(INTENT_KEY_TOTAL_POINTS, 0)
        updateRemainingPoints()

        etPoints?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text counts as 0.
                val input = s?.toString()?.toIntOrNull() ?: 0
                if (input > totalPoints) {
                    // Replacing the text runs this watcher again. On that pass the input equals
                    // totalPoints, so the else branch runs and no loop forms. Example: with a
                    // balance of 300, typing 500 shows 300 and a remaining balance of 0.
                    etPoints?.setText(totalPoints.toString())
                    etPoints?.setSelection(totalPoints.toString().length)
                    currentPoints = totalPoints
                } else {
                    currentPoints = input
                }
                updateMoney()
                updateRemainingPoints()
            }
        })

        tvWithdrawAll?.setOnClickListener {
            // Goes through the text watcher, which sets currentPoints and refreshes both labels.
            etPoints?.setText(totalPoints.toString())
            etPoints?.setSelection(totalPoints.toString().length)
        }

        btnSubmit?.setOnClickListener {
            submitWithdrawal()
        }
    }

    override fun initData() {
    }

    private fun updateRemainingPoints() {
        tvRemainingPoints?.text = "剩余${totalPoints - currentPoints}积分"
    }

    private fun updateMoney() {
        // Ten points make one 元, so 250 points show as 25.0元.
        val money = currentPoints / 10.0
        tvMoney?.text = String.format("%.1f元", money)
    }

    private fun submitWithdrawal() {
        // Text that does not parse as an Int counts as 0 and is stopped by the first check.
        val points = etPoints?.text?.toString()?.toIntOrNull() ?: 0
        
        if (points <= 0) {
            toast("请输入积分数量")
            return
        }

        if (points > totalPoints) {
            toast("积分数量不能超过已有积分")
            return
        }

        // Minimum of 100 points: 99 is rejected here and 100 passes.
        if (points < 100) {
            toast("提现门槛:100积分")
            return
        }

        val aliAccount = etAliAccount?.text?.toString()?.trim() ?: ""
        if (aliAccount.isEmpty()) {
            toast("请输入支付宝账号")
            return
        }

        val name = etName?.text?.toString()?.trim() ?: ""
        if (name.isEmpty()) {
            toast("请输入姓名")
            return
        }

        // Both callbacks below hide this dialog before doing anything else.
        showLoadingDialog()

        EasyHttp.post(this)
            .api(WithdrawalApi().apply {
                setValue(points)
                setAliAccount(aliAccount)
                setName(name)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this@WithdrawalActivity) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    if (result.isRequestSuccess()) {
                        // 显示提交成功弹窗
                        showSuccessDialog()
                    } else {
                    // The server's message is shown and the form stays open for correction.
                    toast(result.message)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    hideLoadingDialog()
                    toast("提现申请提交失败")
                }
            })
    }

    private fun showSuccessDialog() {
        MessageDialog.Builder(this)
            .setMessage("提现申请已提交\n\n客服会尽快为您打款。请注意：如收款信息填写有误，将导致打款失败，届时积分会自动返还至您的账户，您可核对信息后重新提交申请。")
            .setConfirm("确定")
            .setCancel(null)
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    // Confirming closes the withdrawal screen.
                    finish()
                }

                override fun onCancel(dialog: BaseDialog?) {
                     super.onCancel(dialog)
                }
            })
            .show()
    }
}
