/*
 * Holds one chat message as a mutable, Java-serializable record, with separate field groups for
 * text, image, video, audio, file, location, quoting and mentions. The companion constants supply
 * the codes stored in the plain Int fields type and status. Because every property has a default,
 * the class can be built with no arguments, which yields a sent text message.
 */
package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

/**
 * Being a data class, equals, hashCode and copy use every constructor property, including the
 * nested quote_message. copy is shallow, so a copy shares the same quote_message bean and
 * mention_user_list with the source. Serializing a message also serializes its quoted message
 * along with it.
 */
data class ChatMessageBean(

        /**
         * 消息id
         */
        var id: String? = null,

        /**
         * 临时消息id
         */
        var message_temporary_id: String? = null,

        var conversation_id: String? = null,

        var content: String? = null,

        var from_user_id: String? = null,

        var username: String? = null,

        /**
         * 头像
         */
        var avatar: String? = null,

        var to_user_id: String? = null,

        /**
         * 气泡框id
         */
        var bubble_id: String? = null,

        var created_at: String? = null,

        var updated_at: String? = null,

        var image_url: String? = null,

        var video_url: String? = null,

        var height: Int = 0,

        var width: Int = 0,

        var audio_url: String? = null,

        var audio_local_file_path: String? = null,

        var audio_seconds: Int = 0,

        var file_url: String? = null,

        var file_name: String? = null,

        var file_size: Long = 0,

        var file_ext: String? = null,

        var file_mime: String? = null,

        var file_local_path: String? = null,

        /**
         * ChatMessageBean.TYPE_TEXT etc.
         */
        var type: Int = TYPE_TEXT,

        /**
         * ChatMessageBean.STATUS_SENDING etc.
         */
        var status: Int = STATUS_SENT,

        /**
         *  是否是阅后即焚
         */
        var destroyed: Boolean = false,


        var extra_info: String? = null,

        /**
         * 聊天类型
         */
        var chat_type: Int? = null,

        /**
         * 聊天室备注
         */
        var group_nickname: String? = null,

        /**
         * 角色
         */
        var role: Int? = null,

        /**
         * 引用消息id
         */
        var quote_message_id: String? = null,

        /**
         * 引用消息
         */
        var quote_message: ChatMessageBean? = null,

        /**
         * 需要@的用户id列表
         */
        var mention_user_list: List<Int>? = null,

        var longitude: Double = 0.00001,
        var latitude: Double = 0.00001,
        var location_name: String? = null,
        var location_address: String? = null

) : Serializable {


    // These are compile-time Int constants. Status codes run from 0 to 3; type codes run from 1 to
    // 10, plus 100. The type and status properties accept any Int without checking it against this
    // set. Since status defaults to STATUS_SENT, a message being sent must have STATUS_SENDING set
    // explicitly.
    companion object {

        /**
         * 正在发送中
         */
        const val STATUS_SENDING = 0

        /**
         * 发送成功
         */
        const val STATUS_SENT = 1

        /**
         * 发送失败
         */
        const val STATUS_FAILED = 2

        /**
         * 被撤回
         */
        const val STATUS_WITHDRAW = 3

        /**
         * 文本
         */
        const val TYPE_TEXT = 1

        /**
         * 图片
         */
        const val TYPE_IMAGE = 2

        /**
         * 视频
         */
        const val TYPE_VIDEO = 3

        /**
         * 音频
         */
        const val TYPE_AUDIO = 4

        /**
         * 阅焚图片
         */
        const val TYPE_FIRE_IMAGE = 5

        /**
         * 位置信息
         */
        const val TYPE_LOCATION = 6

        /**
         * 活动
         */
        const val TYPE_ACTIVITY = 7

        /**
         * 个人名片
         */
        const val TYPE_USER = 8

        /**
         * 话题
         */
        const val TYPE_POST = 9

        /**
         * 文件
         */
        const val TYPE_FILE = 10

        /**
         * 系统和通知消息
         */
        const val TYPE_SYSTEM = 100
    }
}
