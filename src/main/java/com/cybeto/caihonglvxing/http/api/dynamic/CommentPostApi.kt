/*
 * Collects the fields of a comment on a post for the "post/comment" endpoint. Every field starts
 * null until its chained setter runs. build() then signs the request once the chosen fields are in
 * place.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class CommentPostApi : BaseSignedApi() {
    private var post_id: Int? = null
    private var content: String? = null
    /**
     * The three reply fields stay null unless their setters are called, so a comment can be sent
     * without any of them.
     */
    private var reply_to_comment_id: Int? = null
    private var father_comment_id: Int? = null
    private var reply_to_nickname: String? = null
    private var type: Int? = null
    private var image_url_arr: List<String>? = null

    override fun getApi(): String = "post/comment"

    fun setPostId(postId: Int) = apply { post_id = postId }

    fun setContent(content: String) = apply { this.content = content }

    fun setReplyToCommentId(replyToCommentId: Int) = apply { this.reply_to_comment_id = replyToCommentId }

    fun setFatherCommentId(fatherCommentId: Int) = apply { this.father_comment_id = fatherCommentId }

    /**
     * Unlike the Int setters, this one and setImageUrlArr accept null, which puts the field back
     * to unset.
     */
    fun setReplyToNickname(replyToNickname: String?) = apply { this.reply_to_nickname = replyToNickname }

    fun setType(type: Int) = apply { this.type = type }

    fun setImageUrlArr(imageUrlArr: List<String>?) = apply { this.image_url_arr = imageUrlArr }

    /**
     * Call the setters before this: generateSignature() runs here, so any field changed afterwards
     * is set only after signing.
     */
    // 评论结果（调用方不读取字段）
    class Bean

    fun build(): CommentPostApi {
        generateSignature()
        return this
    }
}
