/*
 * Turns one report record into a row of the report list: the reported user's round avatar and
 * name, a title, the report type, the reason, an optional description and image, the handling
 * status and an optional result text. onCreateViewHolder returns a new inner ViewHolder, and all
 * the work happens in its onBindView for the given position. Every view reference is nullable, so
 * each write goes through a safe call and a missing view is simply skipped.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.common.GetMyReportsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById

/**
 *    desc   : 举报记录适配器
 */
class ReportRecordAdapter(context: Context) : AppAdapter<GetMyReportsApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<GetMyReportsApi.Bean>.AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetMyReportsApi.Bean>.AppViewHolder(R.layout.item_report_record) {
        private val ivTargetAvatar by lazyFindViewById<ImageView>(R.id.iv_target_avatar)
        private val tvTargetName by lazyFindViewById<TextView>(R.id.tv_target_name)
        private val tvTargetTitle by lazyFindViewById<TextView>(R.id.tv_target_title)
        private val tvReportType by lazyFindViewById<TextView>(R.id.tv_report_type)
        private val tvReason by lazyFindViewById<TextView>(R.id.tv_reason)
        private val tvDesc by lazyFindViewById<TextView>(R.id.tv_desc)
        private val ivReportImage by lazyFindViewById<ImageView>(R.id.iv_report_image)
        private val tvStatus by lazyFindViewById<TextView>(R.id.tv_status)
        private val tvResultDesc by lazyFindViewById<TextView>(R.id.tv_result_desc)

        override fun onBindView(position: Int) {
            // A null item at this position returns early and leaves the row as an earlier bind
            // left it.
            val item = getItem(position) ?: return
            
            // 被举报用户信息
            ivTargetAvatar?.let { imageView ->
                GlideApp.with(context)
                    .load(item.target_user_avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .circleCrop()
                    .into(imageView)
            }
            
            // Only a null username gets the fixed unknown-user text; an empty string is shown as
            // is.
            tvTargetName?.text = item.target_username ?: "未知用户"
            
            // 被举报内容标题（根据类型），若后端返回标题则优先展示
            val title = if (!item.target_title.isNullOrEmpty()) item.target_title else when (item.type) {
                1 -> "用户"
                2 -> "动态"
                3 -> "评论"
                4 -> "聊天"
                else -> "未知"
            }
            // When target_title is null or empty, the title reuses the type label, so type 2 with
            // no title shows the same text here and in tvReportType; codes outside 1 to 4 give the
            // unknown label.
            tvTargetTitle?.text = title
            // Set on every bind, so the title is always visible whatever an earlier bind did.
            tvTargetTitle?.visibility = View.VISIBLE
            
            // 举报类型
            val typeText = when (item.type) {
                1 -> "用户"
                2 -> "动态"
                3 -> "评论"
                4 -> "聊天"
                else -> "未知"
            }
            tvReportType?.text = typeText
            
            // 原因
            tvReason?.text = "举报原因：${item.reason ?: "未填写"}"
            
            // 详细描述（如果有）- 兼容 description 和 desc 两个字段名
            val descText = item.description ?: item.desc
            // description wins whenever it is non-null, even when empty, so desc is read only when
            // description is null; an empty result hides the view.
            if (!descText.isNullOrEmpty()) {
                tvDesc?.visibility = View.VISIBLE
                tvDesc?.text = descText
            } else {
                tvDesc?.visibility = View.GONE
            }
            
            // 举报图片（如果有）
            if (!item.image_url.isNullOrEmpty()) {
                // Visibility is set in both branches, so a holder bound again for a record without
                // an image does not keep the previous image shown.
                ivReportImage?.visibility = View.VISIBLE
                ivReportImage?.let { imageView ->
                    GlideApp.with(context)
                        .load(item.image_url)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(imageView)
                }
            } else {
                ivReportImage?.visibility = View.GONE
            }
            
            // 处理状态（0：未处理，1：已处理并处罚，2：证据不足）
            val statusText = when (item.status) {
                // Only status codes 0, 1 and 2 have their own text; any other value falls to the
                // unknown status.
                0 -> "状态：未处理"
                1 -> "状态：已处理并处罚"
                2 -> "状态：证据不足"
                else -> "状态：未知"
            }
            tvStatus?.text = statusText
            
            // 处理结果描述（如果有）
            if (!item.result_desc.isNullOrEmpty()) {
                // Shown only for a non-empty result_desc, with the result prefix added in front.
                tvResultDesc?.visibility = View.VISIBLE
                tvResultDesc?.text = "处理结果：${item.result_desc}"
            } else {
                tvResultDesc?.visibility = View.GONE
            }
        }
    }
}
