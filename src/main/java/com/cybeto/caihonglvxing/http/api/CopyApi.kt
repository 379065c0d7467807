/*
 * Unsigned placeholder request with an empty path and an empty Bean.
 */
package com.cybeto.caihonglvxing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 空数据接口
 */
class CopyApi : IRequestApi {
    override fun getApi(): String {
        return ""
    }

    class Bean
}
