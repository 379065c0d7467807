/*
 * Unsigned user/info request with no parameters and an empty Bean.
 */
package com.cybeto.caihonglvxing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 用户数据
 */
class UserInfoApi : IRequestApi {
    override fun getApi(): String {
        return "user/info"
    }

    class Bean
}
