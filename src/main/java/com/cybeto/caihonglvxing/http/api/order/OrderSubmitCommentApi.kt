/*
 * Builds a signed order comment request: each setter stores one value on this same instance and
 * returns it for chaining, and build() calls the inherited generateSignature() last, after the
 * setters.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 评论订单
 */
class OrderSubmitCommentApi : BaseSignedApi() {

    /**
     * Every field stays null until its setter runs; calling a setter again overwrites the earlier
     * value.
     */
    private var order_id: String? = null

    private var product_id: Int? = null

    private var order_item_id: Int? = null

    private var score: Int? = null

    private var is_anonymous: Int? = null

    private var image_url_arr: List<String>? = null

    private var comment: String? = null

    fun setOrderId(orderId: String): OrderSubmitCommentApi {
        this.order_id = orderId
        return this
    }

    /**
     * Accepts null, which resets the field to null.
     */
    fun setProductId(id: Int?): OrderSubmitCommentApi {
        this.product_id = id
        return this
    }

    fun setOrderItemId(id: Int?): OrderSubmitCommentApi {
        this.order_item_id = id
        return this
    }

    fun setScore(score: Int): OrderSubmitCommentApi {
        this.score = score
        return this
    }

    fun setIsAnonymous(value: Int): OrderSubmitCommentApi {
        this.is_anonymous = value
        return this
    }

    fun setImageUrlArr(urls: List<String>?): OrderSubmitCommentApi {
        this.image_url_arr = urls
        return this
    }

    fun setComment(comment: String): OrderSubmitCommentApi {
        this.comment = comment
        return this
    }

    fun build(): OrderSubmitCommentApi {
        generateSignature()
        return this
    }

    /**
     * Relative path string for this request, fixed for the class.
     */
    override fun getApi(): String = "order/comment"
}
