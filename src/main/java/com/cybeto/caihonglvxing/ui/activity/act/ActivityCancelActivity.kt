/*
 * Lets the user cancel an activity after giving a reason. A button click checks that the trimmed
 * reason is not empty, then opens a confirmation dialog. Only confirming sends the status update
 * request, which carries the activity id, status code 5 and the reason. On server-side success the
 * screen sets `RESULT_OK` and finishes; otherwise it stays open so the user can retry.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.UpdateActivityStatusApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 活动取消页面
 * 用户输入取消理由，确认后取消活动
 */
class ActivityCancelActivity : AppActivity() {

    companion object {
        /**
         * This key is public so other code can read or put the id under the same name.
         */
        const val INTENT_KEY_ACTIVITY_ID = "activity_id"

        fun start(context: Context, activityId: Int) {
            val intent = Intent(context, ActivityCancelActivity::class.java)
            intent.putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
            context.startActivity(intent)
        }
    }

    private val etReason: EditText? by lazyFindViewById(R.id.et_reason)
    private val btnCancel: TextView? by lazyFindViewById(R.id.btn_cancel)

    /**
     * Stays 0 when the intent carries no id.
     */
    private var activityId: Int = 0

    override fun getLayoutId(): Int = R.layout.activity_cancel_activity

    override fun initView() {
        // The id is read in `initView` rather than `initData`, so it is set before any click can
        // use it.
        activityId = intent.getIntExtra(INTENT_KEY_ACTIVITY_ID, 0)

        setTitle("取消活动")

        btnCancel?.setOnClickListener {
            // Trimming rejects whitespace-only input; a missing `EditText` also gives `""` and
            // hits the toast.
            val reason = etReason?.text?.toString()?.trim() ?: ""
            if (TextUtils.isEmpty(reason)) {
                toast("请输入取消原因")
                return@setOnClickListener
            }
            showConfirmDialog(reason)
        }
    }

    /**
     * Choosing cancel in the dialog does nothing, leaving the page and the typed reason in place.
     */
    private fun showConfirmDialog(reason: String) {
        MessageDialog.Builder(this)
            .setTitle("确认取消")
            .setMessage("确认取消该活动吗？")
            .setConfirm("确认")
            .setCancel("取消")
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    cancelActivity(reason)
                }
                override fun onCancel(dialog: BaseDialog) {}
            })
            .show()
    }

    private fun cancelActivity(reason: String) {
        // The loading dialog is hidden on both the success path and the failure path below.
        showLoadingDialog("处理中...")
        EasyHttp.post(this)
            .api(UpdateActivityStatusApi().apply {
                id = activityId
                setActivityStatus(5)
                this.reason = reason
            }.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    // HTTP success alone is not enough; the response's own flag decides. A refusal
                    // shows the server message and keeps the page open.
                    if (result.isRequestSuccess) {
                        toast("活动已取消")
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        toast(result.message)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The dialog is hidden before the error goes to the proxy's default handling.
                    hideLoadingDialog()
                    super.onHttpFail(throwable)
                }
            })
    }

    /**
     * Left empty because all setup happens in `initView`.
     */
    override fun initData() {}
}
