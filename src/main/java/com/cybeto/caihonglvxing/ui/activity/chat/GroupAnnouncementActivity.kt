/*
 * Shows a group announcement that is passed in as an intent extra; it is read-only and makes no
 * network call.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.hjq.base.ktx.lazyFindViewById

/**
 * 查看群公告
 */
class GroupAnnouncementActivity : AppActivity() {

    private val tvAnnouncement: TextView? by lazyFindViewById(R.id.tv_group_announcement)

    companion object {
        private const val INTENT_KEY_ANNOUNCEMENT = "announcement"

        // The announcement travels as the only extra, and null is accepted.
        fun start(context: Context, announcement: String?) {
            val intent = Intent(context, GroupAnnouncementActivity::class.java)
            intent.putExtra(INTENT_KEY_ANNOUNCEMENT, announcement)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_group_announcement

    override fun initView() {
        setTitle("群公告")
        val announcement = getString(INTENT_KEY_ANNOUNCEMENT)
        // A null extra and an empty one both show the placeholder text instead of a blank view.
        tvAnnouncement?.text = if (announcement.isNullOrEmpty()) "暂无公告" else announcement
    }

    override fun initData() {}
}
