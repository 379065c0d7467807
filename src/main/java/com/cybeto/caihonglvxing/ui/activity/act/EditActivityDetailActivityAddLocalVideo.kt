/*
 * Dismisses the loading dialog, then appends an already built detail item to the adapter.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean

internal fun EditActivityDetailActivity.addLocalVideoItem(item: ActivityDetailItemBean) {
    hideLoadingDialog()
    adapter.addItem(item)
}
