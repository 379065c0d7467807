/*
 * Unsigned request for the activity page's system article list, built on IRequestApi directly;
 * Bean supplies NoticeBean's id, title and cover_url, each starting as null.
 */
package com.cybeto.caihonglvxing.http.api.article

import com.cybeto.caihonglvxing.ui.widget.NoticeBean
import com.hjq.http.config.IRequestApi

class GetSystemArticleListForActivityPageApi : IRequestApi {

    override fun getApi(): String {
        return "system_article/list_for_activity_page"
    }

    class Bean() : NoticeBean {
        override val id: Int? = null
        override val title: String? = null
        override val cover_url: String? = null
    }
}
