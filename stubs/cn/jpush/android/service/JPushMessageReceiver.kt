// Stand-in for the JPush / JCore SDK (not served by any registry): a push service that never connects, with only the members this app calls.
// No push ever arrives, so nothing calls these callbacks; each default does nothing.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {}

    open fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {}

    open fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage?) {}

    open fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage?) {}

    open fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage?) {}

    open fun onNotifyMessageOpened(context: Context, notificationMessage: NotificationMessage?) {}

    open fun onNotifyMessageArrived(context: Context, notificationMessage: NotificationMessage?) {}

    open fun onMessage(context: Context, customMessage: CustomMessage?) {}
}
