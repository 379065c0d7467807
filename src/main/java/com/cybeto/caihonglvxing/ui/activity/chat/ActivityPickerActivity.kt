/*
 * Lets the user pick one of their own activities from a list and hands its id, title and cover URL
 * back to the screen that launched it. initView sets up the adapter so each row tap calls
 * selectActivity, which stores the pick and tells the adapter to mark it. initData then loads the
 * user's activities into the adapter. Tapping the title bar's right button calls confirmSelection,
 * which returns the result and closes the page.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.GetMyActivitiesApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.ActivityPickerAdapter
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 活动选择页面
 * 显示当前用户创建的活动列表，支持选择后确认
 */
class ActivityPickerActivity : AppActivity() {

    companion object {
        const val REQUEST_CODE = 1002
        const val EXTRA_ACTIVITY_ID = "activity_id"
        const val EXTRA_ACTIVITY_TITLE = "activity_title"
        const val EXTRA_ACTIVITY_COVER_URL = "activity_cover_url"

        /**
         * Launches only when context is an Activity, because startActivityForResult needs one; any
         * other Context does nothing. The caller receives the result in onActivityResult under
         * REQUEST_CODE.
         */
        fun start(context: Context) {
            Intent(context, ActivityPickerActivity::class.java).let {
                if (context is Activity) {
                    context.startActivityForResult(it, REQUEST_CODE)
                }
            }
        }
    }

    private val rvActivities: RecyclerView? by lazyFindViewById(R.id.rv_activities)
    private var adapter: ActivityPickerAdapter? = null
    /**
     * Null until a row is tapped; written by selectActivity and read by confirmSelection.
     */
    private var selectedActivity: GetMyActivitiesApi.Bean? = null

    override fun getLayoutId(): Int = R.layout.activity_picker

    override fun initView() {
        setTitle("选择活动")
        adapter = ActivityPickerAdapter { selectActivity(it) }
        rvActivities?.layoutManager = LinearLayoutManager(this)
        rvActivities?.adapter = adapter
    }

    override fun onRightClick(titleBar: TitleBar) {
        confirmSelection()
    }

    override fun initData() {
        loadMyActivities()
    }

    private fun loadMyActivities() {
        // Requests page 1 only; no further pages are loaded here.
        EasyHttp.get(this).api(GetMyActivitiesApi().apply { setPage(1) }.build()).request(object : HttpCallbackProxy<HttpData<List<GetMyActivitiesApi.Bean>>>(this@ActivityPickerActivity) {
            override fun onHttpSuccess(result: HttpData<List<GetMyActivitiesApi.Bean>>) {
                if (result.isRequestSuccess()) {
                    // A null data list is treated as empty, so the adapter is cleared and the
                    // empty-list toast shows.
                    val data = result.data ?: emptyList()
                    adapter?.setData(data)
                    if (data.isEmpty()) {
                        toast("你还没有创建任何活动")
                    }
                } else {
                    // Falls back to a generic message when the server sends none.
                    toast(result.message ?: "加载失败")
                }
            }

            override fun onHttpFail(throwable: Throwable) {
                super.onHttpFail(throwable)
                toast("加载失败")
            }
        })
    }

    private fun selectActivity(activity: GetMyActivitiesApi.Bean?) {
        selectedActivity = activity
        adapter?.setSelectedActivity(activity)
    }

    private fun confirmSelection() {
        val activity = selectedActivity
        val resultIntent = Intent()
        if (activity != null) {
            // The id is sent as a String, so receivers must read it with getStringExtra.
            resultIntent.putExtra(EXTRA_ACTIVITY_ID, activity.id.toString())
            resultIntent.putExtra(EXTRA_ACTIVITY_TITLE, activity.title)
            resultIntent.putExtra(EXTRA_ACTIVITY_COVER_URL, activity.cover_url)
        }
        // RESULT_OK is set even when nothing was picked; the intent then carries no extras, so
        // callers must handle a missing id.
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
