/*
 * Names the fixed public-groups endpoint; the request has no fields and does not go through
 * generateSignature().
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/**
 * 获取公开群API
 */
class GetPublicGroupsApi : IRequestApi {

    override fun getApi(): String {
        return "chat/groups/public"
    }
}
