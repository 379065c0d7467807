/*
 * Signed request for the unread message count; it sets no fields, and Bean has no properties.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取未读消息数（当前用户由 token 识别）
 */
class GetUnReadMessageCountApi : BaseSignedApi() {

    override fun getApi(): String = "chat/unread_count"

    // 未读数（调用方目前不读取字段）
    class Bean
}
