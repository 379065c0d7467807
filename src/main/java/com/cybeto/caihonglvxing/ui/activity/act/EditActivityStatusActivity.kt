/*
 * Shows one activity's status history and lets the organizer move the activity to its next status
 * or open a cancel screen. The detail request and the record-list request are issued one after the
 * other without waiting for each other. The detail is kept in activityDetail, which sets up the
 * footer buttons and is read again when the first button is pressed. The records fill the list or
 * reveal the empty view. After a status update or a cancel that returns RESULT_OK, both requests
 * run again so the buttons and history match the server.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.GetActivityDetailApi
import com.cybeto.caihonglvxing.http.api.activity.GetActivityStatusRecordsApi
import com.cybeto.caihonglvxing.http.api.activity.UpdateActivityStatusApi
import com.cybeto.caihonglvxing.http.model.ActivityDetailBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.ActivityStatusRecordAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 修改活动状态页面
 */
class EditActivityStatusActivity : AppActivity() {

    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_list)
    private val emptyView: View? by lazyFindViewById(R.id.empty_view)
    private val llFooter: LinearLayout? by lazyFindViewById(R.id.ll_footer)
    private val btnAction1: TextView? by lazyFindViewById(R.id.btn_action1)
    private val btnAction2: TextView? by lazyFindViewById(R.id.btn_action2)

    /**
     * Stays 0 until initView reads the intent extra; every request and the cancel screen use this
     * id.
     */
    private var activityId: Int = 0
    /**
     * Null until a detail response succeeds. While null, both status fields read as 0, so the
     * footer is hidden.
     */
    private var activityDetail: ActivityDetailBean? = null

    private val adapter: ActivityStatusRecordAdapter by lazy { ActivityStatusRecordAdapter(this) }

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. Any result other than RESULT_OK leaves the screen
     * unchanged.
     */
    private val cancelActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                loadActivityDetail()
                loadStatusRecords()
            }
        }

    override fun getLayoutId(): Int = R.layout.activity_edit_activity_status

    override fun initView() {
        activityId = getInt(INTENT_KEY_ACTIVITY_ID)

        setTitle("修改活动状态")

        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        btnAction1?.setOnClickListener { handleAction1Click() }
        // The same activity id is forwarded to the cancel screen; its outcome arrives in
        // cancelActivityLauncher.
        btnAction2?.setOnClickListener {
            val intent = Intent(this, ActivityCancelActivity::class.java)
            intent.putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
            cancelActivityLauncher.launch(intent)
        }
    }

    override fun initData() {
        loadActivityDetail()
        loadStatusRecords()
    }

    private fun loadActivityDetail() {
        EasyHttp.get(this)
            .api(GetActivityDetailApi().setActivityId(activityId))
            .request(object : HttpCallbackProxy<HttpData<ActivityDetailBean>>(this) {
                override fun onHttpSuccess(result: HttpData<ActivityDetailBean>) {
                    // A response that is not a success leaves the previous detail and button state
                    // untouched. getData() returning null resets the buttons as if both statuses
                    // were 0.
                    if (result.isRequestSuccess()) {
                        activityDetail = result.getData()
                        updateButtonVisibility()
                    }
                }

                override fun onHttpFail(e: Throwable) {
                    super.onHttpFail(e)
                }
            })
    }

    private fun updateButtonVisibility() {
        // Example: status 1 with activity_status 1 shows the footer, labels the first button as
        // ending registration and shows the second button; this is the only case that offers
        // cancelling.
        val status = activityDetail?.status ?: 0
        val activityStatus = activityDetail?.activity_status ?: 0

        // The footer appears only when status is exactly 1; any other value, including a missing
        // detail, hides it.
        if (status != 1) {
            llFooter?.visibility = View.GONE
            return
        }
        llFooter?.visibility = View.VISIBLE

        when (activityStatus) {
            0 -> {
                btnAction1?.text = "发布"
                btnAction1?.visibility = View.VISIBLE
                btnAction2?.visibility = View.GONE
            }
            1 -> {
                btnAction1?.text = "结束报名"
                btnAction1?.visibility = View.VISIBLE
                btnAction2?.visibility = View.VISIBLE
            }
            2 -> {
                btnAction1?.text = "开始活动"
                btnAction1?.visibility = View.VISIBLE
                btnAction2?.visibility = View.GONE
            }
            3 -> {
                btnAction1?.text = "结束活动"
                btnAction1?.visibility = View.VISIBLE
                btnAction2?.visibility = View.GONE
            }
            else -> {
                // Values beyond 3, such as the 4 reached after ending the activity, hide both
                // buttons while the footer stays visible.
                btnAction1?.visibility = View.GONE
                btnAction2?.visibility = View.GONE
            }
        }
    }

    private fun handleAction1Click() {
        val activityStatus = activityDetail?.activity_status ?: 0
        // Each press advances exactly one step (0→1, 1→2, 2→3, 3→4), matching the button labels;
        // any other value returns without a request.
        val newStatus = when (activityStatus) {
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 4
            else -> return
        }
        // No reason is sent on this path, so UpdateActivityStatusApi keeps its own reason value.
        updateActivityStatus(newStatus, null)
    }

    private fun updateActivityStatus(newStatus: Int, reason: String?) {
        showLoadingDialog("处理中...")
        val request =
            EasyHttp.post(this).api(
                UpdateActivityStatusApi().apply {
                    id = activityId
                    setActivityStatus(newStatus)
                    if (reason != null) this.reason = reason
                }.build()
            )

        request.request(object : HttpCallbackProxy<HttpData<Any>>(this) {
            override fun onHttpSuccess(result: HttpData<Any>) {
                // The dialog is dismissed on every outcome before any toast or reload.
                hideLoadingDialog()
                if (result.isRequestSuccess()) {
                    toast("操作成功")
                    // Both lists are reloaded so the button label and the history reflect the new
                    // status.
                    loadActivityDetail()
                    loadStatusRecords()
                } else {
                    toast(result.getMessage())
                }
            }

            override fun onHttpFail(e: Throwable) {
                hideLoadingDialog()
                super.onHttpFail(e)
            }
        })
    }

    private fun loadStatusRecords() {
        val request =
            EasyHttp.get(this)
                .api(GetActivityStatusRecordsApi().apply { setActivityId(this@EditActivityStatusActivity.activityId) }.build())

        request.request(object : HttpCallbackProxy<HttpData<List<GetActivityStatusRecordsApi.Bean>>>(this@EditActivityStatusActivity) {
            override fun onHttpSuccess(result: HttpData<List<GetActivityStatusRecordsApi.Bean>>) {
                if (result.isRequestSuccess()) {
                    // A null payload counts as an empty list; toMutableList hands the adapter its
                    // own list.
                    val data = result.getData() ?: emptyList()
                    adapter.setData(data.toMutableList())
                    updateEmptyView(data.isEmpty())
                } else {
                    toast(result.getMessage())
                    // On error the empty view is shown, but the adapter keeps whatever rows it
                    // already held.
                    updateEmptyView(true)
                }
            }

            override fun onHttpFail(e: Throwable) {
                super.onHttpFail(e)
                updateEmptyView(true)
            }
        })
    }

    private fun updateEmptyView(isEmpty: Boolean) {
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    companion object {
        private const val INTENT_KEY_ACTIVITY_ID = "activity_id"

        /**
         * Puts the id under the same key that initView reads, so callers need only this method to
         * open the screen.
         */
        fun start(context: Context, activityId: Int) {
            val intent = Intent(context, EditActivityStatusActivity::class.java)
            intent.putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
            context.startActivity(intent)
        }
    }
}
