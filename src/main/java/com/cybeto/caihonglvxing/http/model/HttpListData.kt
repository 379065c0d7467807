/*
 * Paged list response wrapped in HttpData; isLastPage derives whether more pages remain.
 */
package com.cybeto.caihonglvxing.http.model

/**
 *    desc   : 服务器列表数据统一结构
 */
class HttpListData<T> : HttpData<HttpListData.ListBean<T>>() {

    class ListBean<T> {
        /** 数据 */
        val items: List<T>? = null

        /** 当前第几页 */
        val pageIndex = 0

        /** 每页的数量 */
        val pageSize = 0

        /** 总共多少条数据 */
        val totalNumber = 0

        val isLastPage: Boolean
            get() {
                // Zero page size means last page, keeping zero out of the divisor.
                if (pageSize == 0) {
                    return true
                }
                // 通过总条数、页数、总页数计算是否还能加载更多
                val totalPage = Math.ceil((totalNumber.toFloat() / pageSize).toDouble()).toFloat() // 向上取整，计算总页数
                // E.g. 25 items, 10 per page: 3 pages, last once pageIndex reaches 3.
                return totalPage <= pageIndex
            }

    }

}
