/*
 * Holds the names of in-app notifications and the keys of the extras sent with them, grouped by
 * feature, so that senders and receivers compare the same constant instead of a retyped literal.
 * Each one is a const val, so its value is copied into every place that uses it when that code is
 * compiled.
 */
package com.cybeto.caihonglvxing.constants

/**
 * 通知常量管理
 * 集中管理所有通知名称和Key，避免字符串拼写错误
 *
 */
object NotificationConstants {
    
    /**
     * 个人中心相关
     
     */
    const val CHAT_BUBBLE_CHANGED_NOTIFICATION = "ChatBubbleChangedNotification"
    /**
     * A receiver tells notifications apart only by these strings, so every value in this object
     * must stay distinct.
     */
    const val CHAT_BACKGROUND_CHANGED_NOTIFICATION = "ChatBackgroundChangedNotification"
    
    /**
     * 用户登录相关

     */
    const val USER_LOGIN_SUCCESS_NOTIFICATION = "UserLoginSuccessNotification"
    const val USER_LOGOUT_NOTIFICATION = "UserLogoutNotification"
    
    /**
     * 用户相关

     */
    const val USER_BANNED_NOTIFICATION = "UserBanned"
    /**
     * The value here is "UserBanned", not the name plus "Notification", so it cannot be built from
     * the constant's name by a pattern.
     */
    const val FOLLOW_USER_NOTIFICATION = "FollowUserNotification"
    
    /**
     * 帖子相关

     */
    const val POST_PUBLISH_NOTIFICATION = "PostPublishNotification"
    const val POST_LIKE_NOTIFICATION = "PostLikeNotification"
    const val POST_COMMENT_NOTIFICATION = "PostCommentNotification"
    const val POST_DELETE_NOTIFICATION = "PostDeleteNotification"
    
    /**
     * 通知相关

     */
    const val RECEIVE_NEW_NOTIFICATION = "ReceiveNewNotification"
    /**
     * These three names also lack the Notification suffix, so they must be used through the
     * constants and not rebuilt by hand.
     */
    const val RECEIVE_CONVERSATION_CHANGED = "ReceiveConversationChanged"
    const val RECEIVE_FIRE_PICTURE_CHECKED = "ReceiveFirePictureChecked"
    const val RECEIVE_WITHDRAW_MESSAGE = "ReceiveWithdrawMessage"
    
    /**
     * 商城相关

     */
    const val MALL_ORDER_LIST_CHANGED_NOTIFICATION = "MallOrderListChangedNotification"
    const val MALL_CART_CHANGED_NOTIFICATION = "MallCartChangedNotification"
    
    
    /**
     * 通知Key常量
     

     */
    
    // 气泡/背景Key
    const val EXTRA_BUBBLE_ID = "bubble_id"
    
    // 用户相关Key
    const val EXTRA_USER_ID = "user_id"
    
    // 帖子相关Key
    const val EXTRA_POST_ID = "post_id"
    /**
     * These keys, together with EXTRA_POST_ID, name the extras that carry a post's new like or
     * comment state.
     */
    const val EXTRA_IS_LIKED = "is_liked"
    const val EXTRA_LIKE_COUNT = "like_count"
    const val EXTRA_COMMENT_COUNT = "comment_count"
    
    // 通知相关Key
    const val EXTRA_TYPE = "type"  // 类型
}
