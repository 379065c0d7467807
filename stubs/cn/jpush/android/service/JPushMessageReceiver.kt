// Stand-in for the JPush / JCore SDK (not served by any registry): a push service that never connects, with only the members this app calls.
// No push server is reached. A push arrives the way the JPush service hands it over: a broadcast to
// the app's receiver (action cn.jpush.android.intent.RECEIVER_MESSAGE) whose extra "event" names the
// callback ("notification_arrived", "notification_opened", "message") and whose extra "extras"
// holds the message's JSON extras. Each callback's default does nothing.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.getStringExtra("extras")
        when (intent.getStringExtra("event")) {
            "notification_arrived" -> onNotifyMessageArrived(context, NotificationMessage(extras))
            "notification_opened" -> onNotifyMessageOpened(context, NotificationMessage(extras))
            "message" -> onMessage(context, CustomMessage(extras))
        }
    }

    open fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {}

    open fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage?) {}

    open fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage?) {}

    open fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage?) {}

    open fun onNotifyMessageOpened(context: Context, notificationMessage: NotificationMessage?) {}

    open fun onNotifyMessageArrived(context: Context, notificationMessage: NotificationMessage?) {}

    open fun onMessage(context: Context, customMessage: CustomMessage?) {}
}
