/*
 * Describes a signed, paged search of users by username, sent to the user/search_by_name path that
 * getApi returns. Callers chain setUsername, setPage and setPageSize, then call build, which runs
 * the inherited generateSignature and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//用户-按用户名搜索分页
class SearchUserByNameApi : BaseSignedApi() {
    private var page: Int? = null
    private var page_size: Int? = null

    /**用户名*/
    private var username: String? = null


    override fun getApi(): String {
        return "user/search_by_name"
    }

    fun setUsername(username: String?): SearchUserByNameApi {
        this.username = username
        return this
    }

    fun setPage(page: Int?): SearchUserByNameApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int?): SearchUserByNameApi {
        this.page_size = pageSize
        return this
    }

    fun build(): SearchUserByNameApi {
        generateSignature()
        return this
    }

}
