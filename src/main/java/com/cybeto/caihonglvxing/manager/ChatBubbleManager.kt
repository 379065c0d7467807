/*
 * Maps a bubble style id, kept as a string, to the drawable and text colour used to draw a chat
 * message. Each style has separate artwork for sent (right) and received (left) messages. The
 * fixed bubbleList is indexed by id into styles, which getTextColor, getBubbleBackground and
 * getBubbleById all read from. getAllBubbles returns the list in its declared order. A null or
 * unknown id falls back to the default bubbles and white text. A style without a left drawable
 * gets its right drawable wrapped and set to auto-mirror under a right-to-left layout direction.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.cybeto.caihonglvxing.R

object ChatBubbleManager {

    /**
     * One selectable bubble. If two entries ever shared an id, associateBy would keep only the
     * later one for lookups, while getAllBubbles would still list both. Ids 15 and 16 have no
     * entry, so they behave like unknown ids.
     */
    data class BubbleStyle(
        val id: String,
        val name: String,
        val rightResId: Int,           // 发送消息的气泡样式（右侧）
        val textColor: Int,            // 文字颜色
        val leftResId: Int? = null     // 收到消息的气泡样式（左侧），null表示使用水平翻转
    )

    // 所有气泡样式配置
    private val bubbleList = listOf(
        // 系统默认
        BubbleStyle(
            id = "0",
            name = "默认",
            rightResId = R.drawable.message_bubble_right,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left
        ),
        // 爱你
        BubbleStyle(
            id = "1",
            name = "爱你",
            rightResId = R.drawable.message_bubble_right_heart,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_heart
        ),
        // 修狗
        BubbleStyle(
            id = "2",
            name = "修狗",
            rightResId = R.drawable.message_bubble_right_dog,
            textColor = Color.BLACK,
            leftResId = R.drawable.message_bubble_left_dog
        ),
        // 修猫
        BubbleStyle(
            id = "3",
            name = "修猫",
            rightResId = R.drawable.message_bubble_right_cat,
            textColor = Color.BLACK,
            leftResId = R.drawable.message_bubble_left_cat
        ),
        // 来财
        BubbleStyle(
            id = "4",
            name = "来财",
            rightResId = R.drawable.message_bubble_right_lai_cai,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_lai_cai
        ),
        // 袜子
        BubbleStyle(
            id = "5",
            name = "袜子",
            rightResId = R.drawable.message_bubble_right_wazi,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_wazi
        ),
        // 地才帽
        BubbleStyle(
            id = "6",
            name = "地才帽",
            rightResId = R.drawable.message_bubble_right_dicaimao,
            textColor = Color.BLACK,
            leftResId = R.drawable.message_bubble_left_dicaimao
        ),
        // 小草
        BubbleStyle(
            id = "7",
            name = "小草",
            rightResId = R.drawable.message_bubble_right_grass,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_grass
        ),
        // 小鸡
        BubbleStyle(
            id = "8",
            name = "小鸡",
            rightResId = R.drawable.message_bubble_right_chicken,
            textColor = Color.BLACK,
            leftResId = R.drawable.message_bubble_left_chicken
        ),
        // 小熊
        BubbleStyle(
            id = "9",
            name = "小熊",
            rightResId = R.drawable.message_bubble_right_bear,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_bear
        ),
        // 蓝天
        BubbleStyle(
            id = "10",
            name = "蓝天",
            rightResId = R.drawable.message_bubble_right_blue_sky,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_blue_sky
        ),
        // 蓝海
        BubbleStyle(
            id = "11",
            name = "蓝海",
            rightResId = R.drawable.message_bubble_right_blue_sea,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_blue_sea
        ),
        // 彩虹
        BubbleStyle(
            id = "12",
            name = "彩虹",
            rightResId = R.drawable.message_bubble_right_rainbow,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_rainbow
        ),
        // 加油
        BubbleStyle(
            id = "13",
            name = "加油",
            rightResId = R.drawable.message_bubble_right_fighting,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_fighting
        ),
        // 鸭子
        BubbleStyle(
            id = "14",
            name = "鸭子",
            rightResId = R.drawable.message_bubble_right_quack,
            textColor = Color.BLACK,
            leftResId = R.drawable.message_bubble_left_quack
        )  ,
        // 愤怒的小鸟,绿子
        BubbleStyle(
            id = "17",
            name = "愤怒的小鸟-绿",
            rightResId = R.drawable.message_bubble_right_angry_bird_green,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_angry_bird_green
        )  ,
        // 愤怒的小鸟,红子
        BubbleStyle(
            id = "18",
            name = "愤怒的小鸟-红",
            rightResId = R.drawable.message_bubble_right_angry_bird_red,
            textColor = Color.WHITE,
            leftResId = R.drawable.message_bubble_left_angry_bird_red
        )
    )

    // 气泡ID到样式的映射
    private val styles = bubbleList.associateBy { it.id }

    /**
     * 获取气泡对应的文字颜色
     */
    fun getTextColor(bubbleId: String?): Int {
        // A null or unknown id, for example "15", finds no entry and yields white, the same colour
        // as the default bubble's text.
        return styles[bubbleId]?.textColor ?: Color.WHITE
    }

    /**
     * 获取气泡背景资源
     * @param bubbleId 气泡ID
     * @param isSelf 是否是自己发送的消息（true=右侧，false=左侧）
     * @return 气泡背景Drawable
     */
    fun getBubbleBackground(context: Context, bubbleId: String?, isSelf: Boolean): Drawable {
        // Ids are compared as strings, so "07" does not match "7" and falls back to the default.
        val style = styles[bubbleId]

        // No matching style: use the default drawable for the message's side. The !! throws if
        // that resource cannot be loaded.
        if (style == null) {
            // 默认样式
            return ContextCompat.getDrawable(
                context,
                if (isSelf) R.drawable.message_bubble_right else R.drawable.message_bubble_left
            )!!
        }

        // Sent messages always use rightResId. Received messages use leftResId when it is set, and
        // mirror the right drawable only when it is null. Every style in bubbleList sets
        // leftResId, so the listed styles never reach the mirroring branch.
        return if (isSelf) {
            // 发送消息：使用右侧样式
            ContextCompat.getDrawable(context, style.rightResId)!!
        } else {
            // 收到消息：使用左侧样式或水平翻转
            style.leftResId?.let {
                ContextCompat.getDrawable(context, it)!!
            } ?: run {
                // 没有左侧样式，使用右侧样式并水平翻转
                val drawable = ContextCompat.getDrawable(context, style.rightResId)
                // If the right drawable loads, its mirrored wrapper is returned. If it is null,
                // the mirror step is skipped and the chain ends at the default left bubble.
                drawable?.let { mirrorDrawable(it) } ?: drawable
                ?: ContextCompat.getDrawable(context, R.drawable.message_bubble_left)!!
            }
        }
    }

    /**
     * 水平翻转Drawable
     */
    private fun mirrorDrawable(drawable: Drawable?): Drawable? {
        if (drawable == null) return null
        // mutate gives the wrapper its own state, so the mirroring set here does not change other
        // drawables loaded from the same resource.
        val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
        // Auto-mirroring only flips a drawable whose layout direction is right-to-left, so both
        // calls are needed for it to draw reversed.
        DrawableCompat.setAutoMirrored(wrappedDrawable, true)
        DrawableCompat.setLayoutDirection(wrappedDrawable, View.LAYOUT_DIRECTION_RTL)
        return wrappedDrawable
    }

    /**
     * 获取所有可用气泡列表
     */
    fun getAllBubbles(): List<BubbleStyle> = bubbleList

    /**
     * 根据 ID 获取气泡信息
     */
    fun getBubbleById(id: String?): BubbleStyle? = styles[id]
}
