/*
 * Stores the fetched user on the activity and draws the profile from it. Banned or deleted users
 * also get the deleted-account state.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.api.user.GetUserApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 加载用户信息回调
 */
class LoadUserInfoCallback(
    private val activity: OtherProfileActivity
) : HttpCallbackProxy<HttpData<GetUserApi.Bean>>(activity) {

    override fun onHttpSuccess(result: HttpData<GetUserApi.Bean>) {
        activity.userBean = result.data

        // Both branches call updateUserInfo, and a banned or deleted user also gets
        // showUserDeletedState afterwards. A null data field leaves userBean null and takes the
        // else branch.
        if (activity.userBean?.is_banned == true || activity.userBean?.is_deleted == true) {
            // 用户已封禁或已注销，显示已注销状态
            activity.updateUserInfo(activity.userBean)
            activity.showUserDeletedState()
        } else {
            activity.updateUserInfo(activity.userBean)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        // 请求失败，显示已注销状态
        activity.showUserDeletedState()
    }
}
