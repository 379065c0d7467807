/*
 * Signed, paged request for the user's related activities; unlike its neighbours it has no build
 * method and signs in its constructor.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取我相关的活动列表
 */
class GetMyActivityListApi : BaseSignedApi() {
    override fun getApi(): String {
        return "activity/my_list"
    }

    private var page: Int = 1

    // 签名在 page 初始化之后生成
    init {
        this.generateSignature()
    }

    /**
     * This runs after construction, so the new page is stored after generateSignature has already
     * run.
     */
    fun setPage(page: Int): GetMyActivityListApi {
        this.page = page
        return this
    }
}
