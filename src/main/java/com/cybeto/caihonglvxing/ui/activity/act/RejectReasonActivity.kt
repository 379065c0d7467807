/*
 * Collects a rejection reason for a registration and hands it back through a listener held in the
 * companion object. start stores the listener and launches the screen. The example link opens a
 * picker with the three template texts and puts the chosen one into the input. Confirm trims the
 * text, rejects a blank one, passes it to the listener and closes the screen, and the listener is
 * cleared when the activity finishes.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById

/**
 * 拒绝原因输入页
 */
class RejectReasonActivity : AppActivity() {

    private val etReason: EditText? by lazyFindViewById(R.id.et_reason)
    private val tvExample: TextView? by lazyFindViewById(R.id.tv_example)
    private val btnConfirm: TextView? by lazyFindViewById(R.id.btn_confirm)

    private val exampleTemplates: List<String> = listOf(
        "非常感谢您的热情参与！本次活动因反响热烈，名额已迅速报满。我们已将您列入候补名单，若有名额空出将第一时间通知您。同时也欢迎您关注我们即将推出的下一场活动，期待与您相遇！",
        "非常感谢您的报名。很遗憾地通知您，由于报名人数未达到活动预期，为了确保最佳的参与体验，我们慎重决定延期举办本次活动。感谢您的理解与支持！",
        "感谢您的报名申请。我们仔细评估后，发现您的背景与本次活动当前的侧重方向略有出入。因此我们暂时无法为您通过本次申请。再次感谢您的关注！"
    )

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires. Only an OK result that carries a "selected_example" string changes the input.
     */
    private val exampleLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val selected = result.data?.getStringExtra("selected_example")
            if (selected != null) {
                etReason?.setText(selected)
                // Puts the cursor after the inserted text.
                etReason?.setSelection(selected.length)
            }
        }
    }

    companion object {
        private const val INTENT_KEY_REGISTRATION_ID = "registration_id"
        /**
         * Shared by every instance, so the latest start call replaces it.
         */
        private var sListener: OnReasonSelectedListener? = null

        fun start(context: Context, registrationId: String, listener: OnReasonSelectedListener?) {
            val intent = Intent(context, RejectReasonActivity::class.java)
            intent.putExtra(INTENT_KEY_REGISTRATION_ID, registrationId)
            context.startActivity(intent)
            sListener = listener
        }
    }

    interface OnReasonSelectedListener {
        fun onReasonSelected(reason: String)
    }

    override fun getLayoutId(): Int = R.layout.activity_reject_reason

    override fun initView() {
        setTitle("请输入拒绝的原因")

        tvExample?.setOnClickListener {
            val intent = Intent(this, RejectReasonExampleActivity::class.java)
            intent.putStringArrayListExtra("examples", ArrayList(exampleTemplates))
            exampleLauncher.launch(intent)
        }

        btnConfirm?.setOnClickListener {
            // A missing view or text gives an empty string, which the check below rejects.
            val reason = etReason?.text?.toString()?.trim() ?: ""
            if (reason.isEmpty()) {
                toast("请输入拒绝原因")
                return@setOnClickListener
            }
            sListener?.onReasonSelected(reason)
            finish()
        }

        etReason?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Enables confirm only when the trimmed text is non-empty; for example, three
                // spaces keep it disabled.
                btnConfirm?.isEnabled = s != null && s.toString().trim().isNotEmpty()
            }
        })
    }

    override fun initData() {}

    override fun onDestroy() {
        super.onDestroy()
        // The listener is dropped only when the activity is finishing, not when it is recreated
        // for a configuration change, so a rotated screen can still deliver its reason.
        if (isFinishing) {
            sListener = null
        }
    }
}
