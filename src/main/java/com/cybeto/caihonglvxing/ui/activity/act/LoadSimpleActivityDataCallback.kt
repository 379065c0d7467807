/*
 * Handles the reply to loading an existing activity into AddOrEditActSimpleActivity. It converts
 * the detail bean into ActivityFormData, or uses an empty form when the data is null. It then
 * parses the data, refreshes the UI and records a JSON baseline of the loaded data.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.util.Log
import com.google.gson.Gson
import com.cybeto.caihonglvxing.http.model.ActivityDetailBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.act.AddOrEditActActivity.ActivityFormData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 活动数据加载回调（简单编辑器 AddOrEditActSimpleActivity）
 */
class LoadSimpleActivityDataCallback(private val activity: AddOrEditActSimpleActivity) : HttpCallbackProxy<HttpData<ActivityDetailBean>>(activity) {
    override fun onHttpSuccess(result: HttpData<ActivityDetailBean>) {
        Log.d("AddOrEditActSimpleActivity", "loadActivityData: 网络请求成功，开始处理数据")
        activity.hideLoadingDialog()
        activity.activityData = result.data?.let { 
            Log.d("AddOrEditActSimpleActivity", "loadActivityData: 服务端数据获取成功，开始转换为ActivityFormData")
            ActivityFormData.fromBean(it) 
        } ?: ActivityFormData().also {
            Log.w("AddOrEditActSimpleActivity", "loadActivityData: 服务端数据为空，使用默认ActivityFormData")
        }
        Log.d("AddOrEditActSimpleActivity", "loadActivityData: 设置activityData并解析简化数据")
        activity.parseSimplifiedData()
        activity.updateUI()
        // The baseline is serialized after parsing and the UI refresh, so it captures activityData
        // in whatever state those calls leave it.
        activity.draftBaselineJson = Gson().toJson(activity.activityData)
        // Only the first 100 characters of the baseline are logged.
        Log.d("AddOrEditActSimpleActivity", "loadActivityData: 数据加载完成，设置基准JSON: ${activity.draftBaselineJson?.take(100)}...")
    }

    override fun onHttpFail(throwable: Throwable) {
        Log.e("AddOrEditActSimpleActivity", "loadActivityData: 网络请求失败", throwable)
        activity.hideLoadingDialog()
        super.onHttpFail(throwable)
    }
}
