/*
 * Hands the validated detail items to persistLocalMedia and returns whatever list that call
 * produces.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean

internal suspend fun EditActivityDetailActivity.persistDetails(validDetails: List<ActivityDetailItemBean>): List<ActivityDetailItemBean> {
    return persistLocalMedia(validDetails)
}
