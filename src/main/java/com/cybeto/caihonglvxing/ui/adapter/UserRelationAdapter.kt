/*
 * Binds user relation beans into rows showing a circular avatar, the nickname, a dot-joined info
 * line and a follow button whose text, enabled state and color come from the relation flags. Taps
 * are not handled here: the row and the button pass the bound bean to the onItemClick and
 * onFollowButtonClick callbacks that the owner assigns. calculateAge and getRoleText turn raw
 * birthday and role strings into parts of the info line, returning -1 or an empty string when they
 * cannot.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.user.GetUserRelationApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById
import timber.log.Timber

/**
 *    desc   : 用户关系列表适配器（关注/被关注/互相关注）
 */
class UserRelationAdapter(context: Context) : AppAdapter<GetUserRelationApi.Bean>(context) {

    /**
     * Read when a tap happens, not at bind time, so assigning it after rows are bound still takes
     * effect; null makes taps do nothing.
     */
    var onFollowButtonClick: ((GetUserRelationApi.Bean) -> Unit)? = null
    var onItemClick: ((GetUserRelationApi.Bean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<GetUserRelationApi.Bean>.AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetUserRelationApi.Bean>.AppViewHolder(R.layout.item_user_relation) {
        private val ivAvatar by lazyFindViewById<ImageView>(R.id.iv_user_relation_avatar)
        private val tvNickname by lazyFindViewById<TextView>(R.id.tv_user_relation_nickname)
        private val tvInfo by lazyFindViewById<TextView>(R.id.tv_user_relation_info)
        private val btnAction by lazyFindViewById<TextView>(R.id.btn_user_relation_action)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return

            // 头像：使用 Glide 加载，圆形
            ivAvatar?.let { imageView ->
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                    .into(imageView)
            }

            // 昵称
            tvNickname?.text = item.username ?: ""

            // 信息行：年龄、身高、体重、角色（竖点分隔）
            val infoItems = mutableListOf<String>()
            
            // 年龄（根据生日计算）
            item.birthday?.let { birthday ->
                val age = calculateAge(birthday)
                // Leaves out 0, which covers ages under one and future birthdays clamped by
                // calculateAge, and the -1 returned on failure.
                if (age > 0) {
                    infoItems.add("${age}岁")
                }
            }
            
            // 身高
            item.height?.let { height ->
                if (height > 0) {
                    infoItems.add("${height}cm")
                }
            }
            
            // 体重
            item.weight?.let { weight ->
                if (weight > 0) {
                    // Parts go in a fixed order of age, height, weight, role, later joined with
                    // U+30FB; age 25, height 180, weight 70 and role "5" give 25岁・180cm・70kg・1,
                    // and no parts give an empty line.
                    infoItems.add("${weight}kg")
                }
            }
            
            // 角色（role值转换显示）
            item.role?.let { role ->
                val roleText = getRoleText(role)
                // A role that is not a number or is outside 0 to 6 maps to an empty string and is
                // skipped; code 0 still adds its own label.
                if (roleText.isNotEmpty()) {
                    infoItems.add(roleText)
                }
            }
            
            // 竖点分割的一整行
            tvInfo?.text = infoItems.joinToString("\u30fb")

            // 按钮：根据关系状态显示
            btnAction?.let { button ->
                when {
                    // Checked in order, so is_mutual wins over following and following over
                    // followed; the followed-only case and the neither case look the same.
                    item.is_mutual == true -> {
                        // 互相关注
                        button.text = "已互关"
                        // Disabled and given the hint color; its click listener is also cleared
                        // below, so a mutual row never fires onFollowButtonClick.
                        button.isEnabled = false
                        button.setTextColor(context.resources.getColor(R.color.common_text_hint_color, null))
                    }
                    item.following == true -> {
                        // 已关注
                        button.text = "已关注"
                        button.isEnabled = true
                        button.setTextColor(context.resources.getColor(R.color.common_accent_color, null))
                    }
                    item.followed == true -> {
                        // 被关注，但未关注
                        button.text = "关注"
                        button.isEnabled = true
                        button.setTextColor(context.resources.getColor(R.color.common_accent_color, null))
                    }
                    else -> {
                        // 未关注
                        button.text = "关注"
                        button.isEnabled = true
                        button.setTextColor(context.resources.getColor(R.color.common_accent_color, null))
                    }
                }

                // 按钮点击事件
                if (item.is_mutual != true) {
                    // A new listener is set on each bind, replacing the one from the holder's
                    // earlier item, and it passes the bean bound now.
                    button.setOnClickListener {
                        onFollowButtonClick?.invoke(item)
                    }
                } else {
                    button.setOnClickListener(null)
                }
            }

            // 条目点击事件
            itemView.setOnClickListener {
                // Replaced on every bind as well, so a reused holder reports its current bean.
                onItemClick?.invoke(item)
            }
        }

        /**
         * 计算年龄
         */
        private fun calculateAge(birthday: String): Int {
            return try {
                if (birthday.isEmpty()) return -1
                // Parsing reads the yyyy-MM-dd pattern from the start of the string, so trailing
                // text such as a time part is ignored; text that does not match throws and is
                // caught below as -1.
                val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                val birthDate = dateFormat.parse(birthday) ?: return -1
                val birthCalendar = java.util.Calendar.getInstance().apply {
                    time = birthDate
                }
                val today = java.util.Calendar.getInstance()
                // Starts from the year difference and subtracts one while this year's birthday is
                // still ahead: born on the 15th of a month, with today the 14th of that same month
                // 24 years later, gives 24 - 1 = 23.
                var age = today.get(java.util.Calendar.YEAR) - birthCalendar.get(java.util.Calendar.YEAR)
                if (today.get(java.util.Calendar.MONTH) < birthCalendar.get(java.util.Calendar.MONTH) ||
                    (today.get(java.util.Calendar.MONTH) == birthCalendar.get(java.util.Calendar.MONTH) &&
                            today.get(java.util.Calendar.DAY_OF_MONTH) < birthCalendar.get(java.util.Calendar.DAY_OF_MONTH))) {
                    age--
                }
                // A birth date after today yields a negative count, which is clamped to 0.
                if (age < 0) 0 else age
            } catch (e: Exception) {
                Timber.tag("UserRelationAdapter").e("计算年龄失败: ${e.message}")
                -1
            }
        }

        /**
         * 获取角色显示文本
         */
        private fun getRoleText(role: String): String {
            return try {
                // Non-numeric text makes toInt throw NumberFormatException, which is caught below
                // and logged, so the result is an empty string.
                when (role.toInt()) {
                    0 -> "未填写"           // 未填写
                    1 -> "0"
                    2 -> "偏0"
                    3 -> "0.5"        // 0.5
                    4 -> "偏1"            // 偏1
                    5 -> "1"
                    6 -> "Side"
                    else -> ""
                }
            } catch (e: Exception) {
                Timber.tag("UserRelationAdapter").e("转换 role 失败: ${e.message}")
                ""
            }
        }
    }
}
