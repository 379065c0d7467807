/*
 * Shows a group's member list when the member request returns. A successful response with non-null
 * data replaces the adapter's items, and any other response passes null. Success and failure both
 * end the pull-to-refresh animation.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.GroupMemberBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

internal class GetMembersCallback(private val activity: GroupMemberActivity) :
    HttpCallbackProxy<HttpData<List<GroupMemberBean>>>(activity) {

    override fun onHttpSuccess(result: HttpData<List<GroupMemberBean>>) {
        if (result.isRequestSuccess && result.data != null) {
            activity.adapter?.setData(result.data!!.toMutableList())
        } else {
            activity.adapter?.setData(null)
        }
        activity.refreshLayout?.finishRefresh()
    }

    override fun onHttpFail(throwable: Throwable) {
        // The proxy's own failure handling runs first, and the refresh is still ended afterwards.
        super.onHttpFail(throwable)
        activity.refreshLayout?.finishRefresh()
    }
}
