/*
 * Finishes restoring a draft for a new activity once the caller has chosen to restore it, and
 * hides the loading dialog only after migration completes.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.google.gson.Gson
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 恢复新建活动的草稿：在 IO 线程迁移草稿媒体后刷新界面，并以新建草稿（无活动 ID）重新保存。
 */
internal suspend fun restoreDraftFromCache(activity: AddOrEditActActivity, draftData: AddOrEditActActivity.ActivityFormData) {
    val migrateResult = withContext(Dispatchers.IO) { activity.migrateDraftMediaForPicker(draftData) }
    activity.hideLoadingDialog()
    activity.activityData = migrateResult.data
    activity.updateUI()
    val json = Gson().toJson(activity.activityData)
    // The null id is the key for new-activity drafts, and the same JSON becomes the baseline, so
    // the baseline matches what was saved.
    ActCacheManager.saveDraft(null, json)
    activity.draftBaselineJson = json
    // A positive removedCount means some draft media were dropped, so the user is asked to choose
    // them again.
    if (migrateResult.removedCount > 0) {
        toast("草稿中有部分媒体已失效，请重新选择")
    } else {
        toast("已恢复草稿")
    }
}
