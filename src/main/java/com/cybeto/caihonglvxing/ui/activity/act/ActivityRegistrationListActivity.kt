/*
 * Lists the registrations for one activity, whose id arrives in the launching intent, and lets
 * each registration be approved or rejected. start stores the id, initView reads it into
 * activityId, and loadRegistrations sends it to fetch the list. The adapter's approve and reject
 * callbacks both end in an UpdateRegistrationStatusApi post. Rejection first collects a reason
 * through RejectReasonActivity. Each successful status change reloads the whole list instead of
 * editing a row in place.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.GetActivityRegistrationsApi
import com.cybeto.caihonglvxing.http.api.activity.UpdateRegistrationStatusApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.ActivityRegistrationAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

class ActivityRegistrationListActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_ACTIVITY_ID = "activity_id"

        /**
         * Puts activityId in the intent under INTENT_KEY_ACTIVITY_ID, where initView later reads
         * it.
         */
        fun start(context: Context, activityId: Int) {
            val intent = Intent(context, ActivityRegistrationListActivity::class.java)
            intent.putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
            context.startActivity(intent)
        }
    }

    /**
     * Holds 0 until initView reads the extra. loadRegistrations sends whatever value it holds at
     * call time.
     */
    private var activityId: Int = 0
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_list)
    private val emptyView: View? by lazyFindViewById(R.id.empty_view)

    /**
     * Built on first access from initView, so the approve and reject callbacks are wired once for
     * the screen's lifetime.
     */
    private val adapter: ActivityRegistrationAdapter by lazy {
        ActivityRegistrationAdapter(this).apply {
            onApproveClick = { registration ->
                approveRegistration(registration)
            }
            onRejectClick = { registration ->
                rejectRegistration(registration)
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_refresh_list

    override fun initView() {
        activityId = getInt(INTENT_KEY_ACTIVITY_ID)
        setTitle("报名列表")
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = adapter
    }

    override fun initData() {
        loadRegistrations()
    }

    /**
     * Fetches the full registration list and replaces the adapter's data. It runs at startup and
     * again after every successful approve or reject.
     */
    private fun loadRegistrations() {
        EasyHttp.get(this)
            .api(
                GetActivityRegistrationsApi().apply {
                    setActivityId(this@ActivityRegistrationListActivity.activityId)
                }.build()
            )
            .request(object : HttpCallbackProxy<HttpData<List<GetActivityRegistrationsApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetActivityRegistrationsApi.Bean>>) {
                    if (result.isRequestSuccess) {
                        // A null payload is treated as an empty list, so the empty view appears.
                        // The list is copied into a mutable list for the adapter.
                        val dataList = result.data ?: emptyList()
                        adapter.setData(dataList.toMutableList())
                        updateEmptyView(dataList.isEmpty())
                    } else {
                        // On a server-reported failure the message is toasted and the empty view
                        // shown, but the adapter keeps any rows it already had.
                        toast(result.message)
                        updateEmptyView(true)
                    }
                }

                override fun onHttpFail(e: Throwable) {
                    // Transport errors go to the proxy's default handling, and then the empty view
                    // is shown.
                    super.onHttpFail(e)
                    updateEmptyView(true)
                }
            })
    }

    /**
     * Approval sends status 1 for this registration's id.
     */
    private fun approveRegistration(registration: GetActivityRegistrationsApi.Bean) {
        showLoadingDialog("处理中...")
        EasyHttp.post(this)
            .api(
                UpdateRegistrationStatusApi().apply {
                    setId(registration.id)
                    setStatus(1)
                    setReason("")
                }.build()
            )
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // The loading dialog is hidden in both callbacks, so it closes whether the
                    // request succeeds or fails.
                    hideLoadingDialog()
                    if (result.isRequestSuccess) {
                        toast("已同意")
                        // Reloads from the server so the list reflects the new status.
                        loadRegistrations()
                    } else {
                        toast(result.message)
                    }
                }

                override fun onHttpFail(e: Throwable) {
                    hideLoadingDialog()
                    super.onHttpFail(e)
                }
            })
    }

    private fun rejectRegistration(registration: GetActivityRegistrationsApi.Bean) {
        // No request is sent here. The reject call waits until RejectReasonActivity reports a
        // chosen reason through the listener.
        RejectReasonActivity.start(this, registration.id ?: "", object : RejectReasonActivity.OnReasonSelectedListener {
            override fun onReasonSelected(reason: String) {
                // 调用拒绝API
                doRejectRegistration(registration.id ?: "", reason)
            }
        })
    }

    private fun doRejectRegistration(registrationId: String, reason: String) {
        showLoadingDialog("处理中...")
        EasyHttp.post(this)
            .api(
                UpdateRegistrationStatusApi().apply {
                    setId(registrationId)
                    // Rejection sends status 2 together with the reason picked in
                    // RejectReasonActivity.
                    setStatus(2)
                    setReason(reason)
                }.build()
            )
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    if (result.isRequestSuccess) {
                        toast("已拒绝")
                        loadRegistrations()
                    } else {
                        toast(result.message)
                    }
                }

                override fun onHttpFail(e: Throwable) {
                    hideLoadingDialog()
                    super.onHttpFail(e)
                }
            })
    }

    /**
     * GONE rather than INVISIBLE, so a hidden empty view takes no layout space.
     */
    private fun updateEmptyView(isEmpty: Boolean) {
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }
}
