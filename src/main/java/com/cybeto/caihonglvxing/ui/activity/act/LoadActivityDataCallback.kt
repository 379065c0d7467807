/*
 * Handles the result of loading an existing activity and reconciles it with any cached draft saved
 * under the same activity id. The server data becomes form data; if a differing draft exists, a
 * dialog lets the user restore or discard it. Each success path ends by setting
 * activity.activityData, calling updateUI and storing the Gson JSON of that data in
 * draftBaselineJson. On failure it only hides the loading dialog before the base handling.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.cybeto.caihonglvxing.http.model.ActivityDetailBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.hjq.http.listener.HttpCallbackProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件作用：加载活动详情回调。
 */
internal class LoadActivityDataCallback(
    private val activity: AddOrEditActActivity,
    private val activityId: Int
) : HttpCallbackProxy<HttpData<ActivityDetailBean>>(activity) {

    override fun onHttpSuccess(result: HttpData<ActivityDetailBean>) {
        activity.hideLoadingDialog()
        // A null payload yields a default ActivityFormData instead of failing, so the form still
        // opens.
        val dataFromServer = result.getData()?.let { AddOrEditActActivity.ActivityFormData.fromBean(it) } ?: AddOrEditActActivity.ActivityFormData()

        val draftJson = ActCacheManager.getDraftJson(activityId)
        if (!draftJson.isNullOrEmpty()) {
            val draftData = activity.parseDraft(draftJson)
            // A draft equal to the server data holds no unsent edits, so it is dropped without
            // asking the user.
            if (draftData != null && draftData == dataFromServer) {
                ActCacheManager.clearDraft(activityId)
                activity.activityData = dataFromServer
                activity.updateUI()
                activity.draftBaselineJson = Gson().toJson(activity.activityData)
            } else {
                activity.showDraftRestoreDialog(
                    "提示",
                    "检测到未提交的活动草稿，是否恢复？",
                    {
                        // A draft that exists but could not be parsed leaves nothing to restore,
                        // so confirming behaves like discarding.
                        if (draftData == null) {
                            ActCacheManager.clearDraft(activityId)
                            activity.activityData = dataFromServer
                            activity.updateUI()
                            activity.draftBaselineJson = Gson().toJson(activity.activityData)
                        } else {
                            activity.showLoadingDialog("处理中...")
                            activity.lifecycleScope.launch {
                                // Media migration runs on the IO dispatcher, and the UI is updated
                                // only after it returns to the lifecycle scope.
                                val migrateResult = withContext(Dispatchers.IO) {
                                    activity.migrateDraftMediaForPicker(draftData)
                                }
                                activity.hideLoadingDialog()
                                activity.activityData = migrateResult.data
                                activity.updateUI()
                                val json = Gson().toJson(activity.activityData)
                                // The migrated data is saved back as the draft and becomes the
                                // baseline, so media dropped during migration are not offered
                                // again next time.
                                ActCacheManager.saveDraft(activityId, json)
                                activity.draftBaselineJson = json
                                if (migrateResult.removedCount > 0) {
                                    toast("草稿中有部分媒体已失效，请重新选择")
                                } else {
                                    toast("已恢复草稿")
                                }
                            }
                        }
                    },
                    {
                        // Discarding deletes the cached draft and shows the server data.
                        ActCacheManager.clearDraft(activityId)
                        activity.activityData = dataFromServer
                        activity.updateUI()
                        activity.draftBaselineJson = Gson().toJson(activity.activityData)
                    }
                )
            }
        } else {
            activity.activityData = dataFromServer
            activity.updateUI()
            activity.draftBaselineJson = Gson().toJson(activity.activityData)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        activity.hideLoadingDialog()
        super.onHttpFail(throwable)
    }
}
