/*
 * Collects report fields through chained setters, each returning this via apply; build then runs
 * the base class signing step and hands back the same object; getApi supplies the report/create
 * path.
 */
package com.cybeto.caihonglvxing.http.api.common

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class CreateReportApi : BaseSignedApi() {
    /**
     * Stays null until setType is called, because setType takes a non-null Int while every other
     * setter here also accepts null.
     */
    private var type: Int? = null

    private var target_id: String? = null

    private var target_user_id: String? = null

    private var conversion_id: String? = null

    private var message_id: String? = null

    private var reason: String? = null

    private var description: String? = null

    private var image_url: String? = null

    fun setType(type: Int) = apply { this.type = type }

    fun setTargetId(targetId: String?) = apply { this.target_id = targetId }

    fun setTargetUserId(targetUserId: String?) = apply { this.target_user_id = targetUserId }

    fun setConversionId(conversionId: String?) = apply { this.conversion_id = conversionId }

    fun setMessageId(messageId: String?) = apply { this.message_id = messageId }

    fun setReason(reason: String?) = apply { this.reason = reason }

    fun setDescription(description: String?) = apply { this.description = description }

    fun setImageUrl(imageUrl: String?) = apply { this.image_url = imageUrl }

    /**
     * Call after the setters: it runs generateSignature once and returns this same instance, not a
     * copy.
     */
    fun build(): CreateReportApi {
        generateSignature()
        return this
    }

    override fun getApi(): String {
        return "report/create"
    }
}
