package com.cybeto.caihonglvxing.ui.activity.common

import android.app.Activity
import android.content.Intent
import com.hjq.base.BaseActivity

/**
 * 视频选择页（本机视频，见 MediaSelectActivity），单选
 */
class VideoSelectActivity : MediaSelectActivity() {

    companion object {

        fun start(activity: BaseActivity, listener: OnVideoSelectListener) {
            val intent = Intent(activity, VideoSelectActivity::class.java)
            intent.putExtra(INTENT_KEY_MAX_SELECT, 1)
            activity.startActivityForResult(intent) { resultCode, data ->
                val paths = data?.getStringArrayListExtra(INTENT_KEY_OUT_PATHS)
                if (resultCode == Activity.RESULT_OK && !paths.isNullOrEmpty()) {
                    listener.onSelected(paths)
                } else {
                    listener.onCancel()
                }
            }
        }
    }

    override fun isVideo(): Boolean = true

    interface OnVideoSelectListener {

        /** 选中视频的本地路径 */
        fun onSelected(data: List<String>)

        fun onCancel() {}
    }
}
