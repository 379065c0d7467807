/*
 * Builds a signed request that marks all notifications in one category as read; build() runs the
 * signing step.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 标记某分类下通知全部已读API
 */
class MarkCategoryReadApi : BaseSignedApi() {
    private var category: String? = null

    override fun getApi(): String = "notification/category_read"

    /**
     * Takes a non-null String, unlike the other setters here, so this setter cannot put category
     * back to null.
     */
    fun setCategory(category: String): MarkCategoryReadApi {
        this.category = category
        return this
    }

    fun build(): MarkCategoryReadApi {
        generateSignature()
        return this
    }
}
