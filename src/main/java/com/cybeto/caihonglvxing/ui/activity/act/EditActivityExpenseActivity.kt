/*
 * Lets the user edit an activity's fee settings (whether a fee applies, its amount and
 * description, and whether an extra fee applies, with its description) and hands the edited values
 * back to the launching screen. A caller opens it through start, which puts the current values
 * into the launch intent under the private keys. initData reads them back into the switches,
 * panels and text fields. On save, the form values go into a result intent under the public
 * RESULT_KEY_* names, and the two refund-policy values are copied across from the launch intent
 * unchanged.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar

/**
 * 编辑活动费用页
 */
class EditActivityExpenseActivity : AppActivity() {

    /**
     * Views are looked up lazily on first access and typed as nullable, so every use goes through
     * ?. and a view missing from the layout is skipped rather than throwing.
     */
    private val switchHasExpense: SwitchCompat? by lazy { findViewById(R.id.switch_has_expense) }
    private val llExpenseContent: LinearLayout? by lazy { findViewById(R.id.ll_expense_content) }
    private val etExpense: EditText? by lazy { findViewById(R.id.et_expense) }
    private val etExpenseDesc: EditText? by lazy { findViewById(R.id.et_expense_desc) }

    private val switchHasExtraExpense: SwitchCompat? by lazy { findViewById(R.id.switch_has_extra_expense) }
    private val llExtraExpenseContent: LinearLayout? by lazy { findViewById(R.id.ll_extra_expense_content) }
    private val etExtraExpenseDesc: EditText? by lazy { findViewById(R.id.et_extra_expense_desc) }

    /**
     * RESULT_KEY_* names are public so the caller can read the result intent; INTENT_KEY_* names
     * are private because only start writes them and only this class reads them back.
     */
    companion object {
        const val RESULT_KEY_HAS_EXPENSE = "result_has_expense"
        const val RESULT_KEY_EXPENSE = "result_expense"
        const val RESULT_KEY_EXPENSE_DESC = "result_expense_desc"
        const val RESULT_KEY_HAS_EXTRA_EXPENSE = "result_has_extra_expense"
        const val RESULT_KEY_EXTRA_EXPENSE_DESC = "result_extra_expense_desc"
        const val RESULT_KEY_HAS_REFUND_POLICY = "result_has_refund_policy"
        const val RESULT_KEY_REFUND_POLICY = "result_refund_policy"

        private const val INTENT_KEY_HAS_EXPENSE = "has_expense"
        private const val INTENT_KEY_EXPENSE = "expense"
        private const val INTENT_KEY_EXPENSE_DESC = "expense_desc"
        private const val INTENT_KEY_HAS_EXTRA_EXPENSE = "has_extra_expense"
        private const val INTENT_KEY_EXTRA_EXPENSE_DESC = "extra_expense_desc"
        private const val INTENT_KEY_HAS_REFUND_POLICY = "has_refund_policy"
        private const val INTENT_KEY_REFUND_POLICY = "refund_policy"

        /**
         * The default arguments mean a caller that passes only a context and request code opens
         * the page with both switches off and every field empty; the result arrives in that
         * activity's onActivityResult with the same requestCode.
         */
        fun start(context: Activity, requestCode: Int,
                  hasExpense: Boolean = false,
                  expense: String = "",
                  expenseDesc: String = "",
                  hasExtraExpense: Boolean = false,
                  extraExpenseDesc: String = "",
                  hasRefundPolicy: Boolean = false,
                  refundPolicy: String = "") {
            val intent = Intent(context, EditActivityExpenseActivity::class.java)
            intent.putExtra(INTENT_KEY_HAS_EXPENSE, hasExpense)
            intent.putExtra(INTENT_KEY_EXPENSE, expense)
            intent.putExtra(INTENT_KEY_EXPENSE_DESC, expenseDesc)
            intent.putExtra(INTENT_KEY_HAS_EXTRA_EXPENSE, hasExtraExpense)
            intent.putExtra(INTENT_KEY_EXTRA_EXPENSE_DESC, extraExpenseDesc)
            intent.putExtra(INTENT_KEY_HAS_REFUND_POLICY, hasRefundPolicy)
            // No view on this page shows or edits the refund-policy values; they only pass through
            // to the result in saveAndFinish.
            intent.putExtra(INTENT_KEY_REFUND_POLICY, refundPolicy)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_activity_expense

    override fun initView() {
        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) { finish() }
            override fun onTitleClick(titleBar: TitleBar) {}
        })

        // 费用包含开关
        switchHasExpense?.setOnCheckedChangeListener { _, isChecked ->
            llExpenseContent?.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // 额外费用开关
        switchHasExtraExpense?.setOnCheckedChangeListener { _, isChecked ->
            llExtraExpenseContent?.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        setOnClickListener(R.id.btn_save)
    }

    override fun initData() {
        val hasExpense = getBoolean(INTENT_KEY_HAS_EXPENSE)
        val expense = getString(INTENT_KEY_EXPENSE) ?: ""
        val expenseDesc = getString(INTENT_KEY_EXPENSE_DESC) ?: ""
        val hasExtraExpense = getBoolean(INTENT_KEY_HAS_EXTRA_EXPENSE)
        val extraExpenseDesc = getString(INTENT_KEY_EXTRA_EXPENSE_DESC) ?: ""
        getBoolean(INTENT_KEY_HAS_REFUND_POLICY)
        getString(INTENT_KEY_REFUND_POLICY)

        // Visibility is set explicitly as well, because assigning isChecked the value the switch
        // already has (for example false on an unchecked switch) does not fire the change
        // listener, so the panel would keep its layout default.
        switchHasExpense?.isChecked = hasExpense
        llExpenseContent?.visibility = if (hasExpense) View.VISIBLE else View.GONE
        etExpense?.setText(expense)
        etExpenseDesc?.setText(expenseDesc)

        switchHasExtraExpense?.isChecked = hasExtraExpense
        llExtraExpenseContent?.visibility = if (hasExtraExpense) View.VISIBLE else View.GONE
        etExtraExpenseDesc?.setText(extraExpenseDesc)
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> saveAndFinish()
        }
    }

    private fun saveAndFinish() {
        // Text is trimmed, so an amount of only spaces counts as empty.
        val hasExpense = switchHasExpense?.isChecked ?: false
        val expense = etExpense?.text?.toString()?.trim() ?: ""
        val expenseDesc = etExpenseDesc?.text?.toString()?.trim() ?: ""

        val hasExtraExpense = switchHasExtraExpense?.isChecked ?: false
        val extraExpenseDesc = etExtraExpenseDesc?.text?.toString()?.trim() ?: ""

        // The amount is required only while the fee switch is on: switch on with "  " trims to "",
        // so a toast is shown and the page stays open with no result set. With the switch off, the
        // amount and description are still returned as typed even though their panel is hidden.
        if (hasExpense && expense.isEmpty()) {
            toast("请输入费用金额")
            return
        }

        val intent = Intent()
        intent.putExtra(RESULT_KEY_HAS_EXPENSE, hasExpense)
        intent.putExtra(RESULT_KEY_EXPENSE, expense)
        intent.putExtra(RESULT_KEY_EXPENSE_DESC, expenseDesc)
        intent.putExtra(RESULT_KEY_HAS_EXTRA_EXPENSE, hasExtraExpense)
        intent.putExtra(RESULT_KEY_EXTRA_EXPENSE_DESC, extraExpenseDesc)
        intent.putExtra(RESULT_KEY_HAS_REFUND_POLICY, getBoolean(INTENT_KEY_HAS_REFUND_POLICY))
        intent.putExtra(RESULT_KEY_REFUND_POLICY, getString(INTENT_KEY_REFUND_POLICY) ?: "")

        // Only this path sets RESULT_OK; leaving through the title-bar back button just finishes,
        // so the caller gets the default canceled result and no data.
        setResult(RESULT_OK, intent)
        finish()
    }
}
