/*
 * Gates an action behind two profile checks read from UserCacheManager: first a bound phone
 * number, then complete personal data. checkUserInfoBeforeAction stops at the first failed check
 * and shows the matching reminder dialog; the action runs only when both checks pass. In either
 * dialog, choosing to fill in opens the bind-phone or personal-data screen without invoking any
 * callback, while cancelling invokes the optional failure callback. The dialogs need an Activity
 * context; with any other Context nothing is shown and no callback runs.
 */
package com.cybeto.caihonglvxing.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cybeto.caihonglvxing.ui.activity.account.BindPhoneActivity
import com.cybeto.caihonglvxing.ui.activity.account.PersonalDataActivity
import com.cybeto.caihonglvxing.ui.dialog.BindPhoneReminderDialog
import com.cybeto.caihonglvxing.ui.dialog.CompleteInfoReminderDialog

/**
 * 用户信息完整度检查器
 */
object UserInfoChecker {

    /**
     * 检查用户信息是否完整
     * 必填字段：生日、体重、身高、常住地
     */
    fun isUserInfoComplete(): Boolean {
        val birthday = UserCacheManager.getUserBirthday()
        val weight = UserCacheManager.getUserWeight()
        val height = UserCacheManager.getUserHeight()
        val habitatProvince = UserCacheManager.getUserHabitatProvince()
        val habitatCity = UserCacheManager.getUserHabitatCity()

        // Weight and height must be above 0 because the cache returns 0 for values never set, and
        // the birthday must be non-null and non-empty.
        return !birthday.isNullOrEmpty() &&
               weight > 0 &&
               height > 0 &&
               habitatProvince.isNotEmpty() &&
               habitatCity.isNotEmpty()
    }

    /**
     * 检查用户是否绑定手机号
     */
    fun isPhoneBound(): Boolean {
        val phone = UserCacheManager.getUserPhone()
        // A stored "--" already comes back from getUserPhone as "", so it counts as not bound.
        return phone.isNotEmpty() && phone != "--"
    }

    /**
     * 检查用户信息是否完整并执行操作
     * @param context Context
     * @param onCheckPass 检查通过时执行的操作
     * @param onCheckFail 检查不通过且用户取消时执行的操作
     */
    fun checkUserInfoBeforeAction(
        context: Context,
        onCheckPass: () -> Unit,
        onCheckFail: (() -> Unit)? = null
    ) {
        // 检查顺序：手机号绑定 -> 搭子资料
        if (!isPhoneBound()) {
            // At most one dialog is shown per call; returning here keeps the profile check from
            // prompting as well.
            showBindPhoneReminderDialog(context) {
                // 用户点击取消时执行
                onCheckFail?.invoke()
            }
            return
        }

        if (!isUserInfoComplete()) {
            showCompleteInfoReminderDialog(context) {
                // 用户点击取消时执行
                onCheckFail?.invoke()
            }
            return
        }

        // 所有检查通过，执行操作
        onCheckPass()
    }

    /**
     * 显示绑定手机号提醒弹窗
     */
    private fun showBindPhoneReminderDialog(context: Context, onCancel: (() -> Unit)? = null) {
        // Showing the dialog and starting a screen require an Activity; for any other Context this
        // returns silently and onCancel is never called.
        if (context !is Activity) return

        val dialog = BindPhoneReminderDialog(context)
        dialog.setListener(object : BindPhoneReminderDialog.OnListener {
            override fun onGoFill(dialog: BindPhoneReminderDialog) {
                // Going to fill in only opens the screen; neither the pending action nor
                // onCheckFail runs.
                context.startActivity(Intent(context, BindPhoneActivity::class.java))
            }

            override fun onCancel(dialog: BindPhoneReminderDialog) {
                onCancel?.invoke()
            }
        })
        dialog.show()
    }

    /**
     * 显示完善资料提醒弹窗
     */
    private fun showCompleteInfoReminderDialog(context: Context, onCancel: (() -> Unit)? = null) {
        // Same Activity guard as the bind-phone dialog, with the same silent return.
        if (context !is Activity) return

        val dialog = CompleteInfoReminderDialog(context)
        dialog.setListener(object : CompleteInfoReminderDialog.OnListener {
            override fun onGoFill(dialog: CompleteInfoReminderDialog) {
                context.startActivity(Intent(context, PersonalDataActivity::class.java))
            }

            override fun onCancel(dialog: CompleteInfoReminderDialog) {
                onCancel?.invoke()
            }
        })
        dialog.show()
    }
}
