/*
 * Builds a signed request that sends one chat message of any kind: text, media, file, location,
 * quote or mentions. Chained setters fill the fields, and build() runs generateSignature() and
 * returns the same instance. Set the fields before build(), so that generateSignature() runs after
 * they hold their final values. Fields that no setter touches keep the defaults declared below.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 发送消息API
 */
class SendMessageApi : BaseSignedApi() {

    /**
     * Text and URL fields start as an empty string, not null. Passing null to their setters
     * replaces that default with null.
     */
    private var conversation_id: String? = ""
    private var group_id: String? = null
    /**
     * The user IDs, group_id, quote_message_id and mention_user_list start null. type starts at 1
     * and is the only field that cannot be null.
     */
    private var to_user_id: Int? = null
    private var from_user_id: Int? = null
    private var content: String? = ""
    private var type: Int = 1
    private var image_url: String? = ""
    private var video_url: String? = ""
    private var audio_url: String? = ""
    private var file_url: String? = ""
    /**
     * Width, height and audio_seconds default to 0. longitude and latitude are strings that
     * default to "0".
     */
    private var width: Int? = 0
    private var height: Int? = 0
    private var audio_seconds: Int? = 0
    private var longitude: String? = "0"
    private var latitude: String? = "0"
    private var location_name: String? = ""
    private var location_address: String? = ""
    private var extra_info: String? = ""
    private var quote_message_id: String? = null
    private var mention_user_list: List<Int>? = null

    override fun getApi(): String = "chat/message/send"

    fun setConversationId(conversationId: String?): SendMessageApi {
        this.conversation_id = conversationId
        return this
    }

    fun setGroupId(groupId: String?): SendMessageApi {
        this.group_id = groupId
        return this
    }

    fun setToUserId(toUserId: Int?): SendMessageApi {
        this.to_user_id = toUserId
        return this
    }

    fun setFromUserId(fromUserId: Int?): SendMessageApi {
        this.from_user_id = fromUserId
        return this
    }

    fun setContent(content: String?): SendMessageApi {
        this.content = content
        return this
    }

    fun setType(type: Int): SendMessageApi {
        this.type = type
        return this
    }

    fun setImageUrl(imageUrl: String?): SendMessageApi {
        this.image_url = imageUrl
        return this
    }

    fun setVideoUrl(videoUrl: String?): SendMessageApi {
        this.video_url = videoUrl
        return this
    }

    fun setAudioUrl(audioUrl: String?): SendMessageApi {
        this.audio_url = audioUrl
        return this
    }

    fun setFileUrl(fileUrl: String?): SendMessageApi {
        this.file_url = fileUrl
        return this
    }

    fun setWidth(width: Int?): SendMessageApi {
        this.width = width
        return this
    }

    fun setHeight(height: Int?): SendMessageApi {
        this.height = height
        return this
    }

    fun setAudioSeconds(audioSeconds: Int?): SendMessageApi {
        this.audio_seconds = audioSeconds
        return this
    }

    fun setLocation(longitude: Double?, latitude: Double?, name: String?, address: String?): SendMessageApi {
        // A null coordinate becomes the Int 0, so it is stored as "0". A given Double keeps its
        // own text, so 0.0 is stored as "0.0" and 39.9 as "39.9". For example, setLocation(null,
        // 39.9, n, a) leaves longitude "0" and latitude "39.9".
        this.longitude = (longitude ?: 0).toString()
        this.latitude = (latitude ?: 0).toString()
        this.location_name = name
        this.location_address = address
        return this
    }

    fun setExtraInfo(extraInfo: String?): SendMessageApi {
        this.extra_info = extraInfo
        return this
    }

    fun setQuoteMessageId(quoteMessageId: String?): SendMessageApi {
        this.quote_message_id = quoteMessageId
        return this
    }

    fun setMentionUserList(mentionUserList: List<Int>?): SendMessageApi {
        this.mention_user_list = mentionUserList
        return this
    }

    /**
     * Only runs the signing step and returns this. It does not check which fields were set.
     */
    fun build(): SendMessageApi {
        generateSignature()
        return this
    }
}
