/*
 * Centered popup that edits an activity's minimum and maximum participant counts. It fills two
 * fields from activity.activityData and checks the entered values on confirm. It then writes them
 * back and asks the activity to save its draft and refresh its UI.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.widget.EditText
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.ktx.toast
import com.lxj.xpopup.core.CenterPopupView

// 编辑参团人数的弹窗
class EditParticipantCountPopup(
    private val activity: AddOrEditActSimpleActivity
) : CenterPopupView(activity) {

    override fun getImplLayoutId(): Int = R.layout.dialog_edit_participant_count

    override fun onCreate() {
        super.onCreate()
        val minEditText = findViewById<EditText>(R.id.et_min_count)
        val maxEditText = findViewById<EditText>(R.id.et_max_count)

        // 初始化时填充最小值和最大值
        val currentMin = activity.activityData.minParticipantCount.takeIf { it > 0 }
        minEditText.setText(currentMin?.toString() ?: "")
        // participantCount is a String; a non-numeric or non-positive value leaves the field
        // empty, as a zero minimum does.
        val currentMax = activity.activityData.participantCount.toIntOrNull()?.takeIf { it > 0 }
        maxEditText.setText(currentMax?.toString() ?: "")

        findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dismiss() }

        val confirmBtn = findViewById<TextView>(R.id.btn_confirm)
        confirmBtn.setOnClickListener {
            // Empty or non-numeric input becomes 0, so a blank minimum field fails the first
            // check.
            val minCount = minEditText.text.toString().toIntOrNull() ?: 0
            val maxCount = maxEditText.text.toString().toIntOrNull() ?: 0

            // 校验最少与最多人数
            if (minCount < 2) {
                toast("最少参团人数不能少于2人")
                return@setOnClickListener
            }
            // Equal counts pass: min 3 with max 3 is saved, while min 5 with max 4 is rejected.
            if (maxCount < minCount) {
                toast("最多参团人数不能少于最少人数")
                return@setOnClickListener
            }

            activity.activityData.minParticipantCount = minCount
            activity.activityData.participantCount = maxCount.toString()
            activity.saveDraftIfChanged()
            activity.updateUI()
            dismiss()
        }
    }
}
