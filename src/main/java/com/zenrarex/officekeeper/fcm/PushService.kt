/*
 * Handles Firebase Cloud Messaging for the app. onNewToken saves each new token, and
 * onMessageReceived reads the message, value and product keys from a push's data map. It then
 * checks whether this app's process is in the foreground. If it is, the three fields are broadcast
 * within the app. Otherwise a notification is posted that opens PopUpActivity, and a "session"
 * value also forces login.
 */
package com.zenrarex.officekeeper.fcm

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenrarex.officekeeper.OfficeKeeperApplicationImpl
import com.zenrarex.officekeeper.R
import com.zenrarex.officekeeper.ui.PCListDialog
import com.zenrarex.officekeeper.ui.PopUpActivity

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // A null or empty token is ignored, so any registration_id already stored stays as it is.
        if (token != null && token.isNotEmpty()) {
            // The prefs file is named after PCListDialog's simple name, so readers of
            // registration_id must open the same file name.
            val pref = getSharedPreferences(PCListDialog::class.java.simpleName, Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString("registration_id", token)
            editor.apply()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        // If the message or its data map is null, handling stops with no broadcast and no
        // notification.
        if (remoteMessage == null) return
        val data = remoteMessage.data ?: return

        // Any of the three keys may be absent, and the null is passed on as the extra's value.
        val message: String? = data[MESSAGE]
        val value: String? = data[VALUE]
        val product: String? = data[PRODUCT]

        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null, and then the loop is skipped and the push is handled as
        // background.
        val procInfo = am.runningAppProcesses

        // Look for this app's process running in the foreground
        var appProcessInfo: ActivityManager.RunningAppProcessInfo? = null
        if (procInfo != null) {
            for (p in procInfo) {
                // A process counts only if its name equals the package name and its importance is
                // exactly IMPORTANCE_FOREGROUND, so a process that is merely visible takes the
                // notification path.
                if (p.processName == packageName && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    appProcessInfo = p
                    break
                }
            }
        }
        if (appProcessInfo != null) {
            // In the foreground, the data is only broadcast, to this app alone: no notification is
            // shown and no logout flag is set here.
            val intent = Intent(ACTION_MESSAGE_RECEIVED)
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(packageName)
            intent.putExtra("PUSHMESSAGE", message)
            intent.putExtra("PUSHVALUE", value)
            // The two paths use different extras: the broadcast carries product as the raw string
            // under PUSHPRODUCT, while the notification intent carries an Int under PHONEPRODUCT.
            intent.putExtra("PUSHPRODUCT", product)
            sendBroadcast(intent)
        } else {
            // A "session" value makes the next resumed screen open login and also writes LOGOUT
            // "true" into the "pref" file.
            when (value) {
                "session" -> {
                    val application = applicationContext as OfficeKeeperApplicationImpl
                    application.setLoginRequired(true)
                    val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
                    val editor = pref.edit()
                    editor.putString("LOGOUT", "true")
                    editor.apply()
                }
            }
            val context = this@PushService
            val activity = Intent(context, PopUpActivity::class.java)
            activity.putExtra("PUSHMESSAGE", message)
            activity.putExtra("PUSHVALUE", value)
            // PHONESTATE is always "appoff" here, because this path runs only when no foreground
            // process was found.
            activity.putExtra("PHONESTATE", "appoff")
            // A push that names no PC, or not as a number, hands on -1, PopUpActivity's default.
            activity.putExtra("PHONEPRODUCT", product?.toIntOrNull() ?: -1)
            activity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val builder: NotificationCompat.Builder
            // On API 26 and above a notification needs a channel. Creating the "session" channel
            // again on later pushes does not make a duplicate.
            if (Build.VERSION.SDK_INT >= 26) {
                val channel = NotificationChannel("session", "session", NotificationManager.IMPORTANCE_HIGH)
                manager.createNotificationChannel(channel)
                builder = NotificationCompat.Builder(context, "session")
            } else builder = NotificationCompat.Builder(context)
            builder.setSmallIcon(R.drawable.ic_notification_small)
            builder.setContentText(message)
            builder.setContentTitle(getString(R.string.app_name))
            // With request code 0 and FLAG_UPDATE_CURRENT, each push overwrites the extras of the
            // same pending intent, so tapping an older notification opens the newest push's data.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT))
            builder.setWhen(System.currentTimeMillis())
            builder.setTicker(message)
            builder.setAutoCancel(true)
            // The fixed id 100 makes each push replace the previous notification instead of
            // stacking a new one.
            manager.notify(100, builder.build())
        }
    }

    companion object {
        /**
         * Receivers of the foreground broadcast must filter on this exact action string.
         */
        const val ACTION_MESSAGE_RECEIVED = "com.zenrarex.officekeeper.fcm.ACTION_MESSAGE_RECEIVED"
        /**
         * MESSAGE, VALUE and PRODUCT are keys in the push's data map, not the extra names put on
         * the intents.
         */
        const val MESSAGE = "message"

        const val VALUE = "value"

        const val PRODUCT = "product"
    }
}
