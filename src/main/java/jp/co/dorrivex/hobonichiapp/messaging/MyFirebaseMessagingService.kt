package jp.co.dorrivex.hobonichiapp.messaging

import android.app.Notification
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import org.greenrobot.eventbus.EventBus
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.data.apply {
            val type = get("type")
            val uriString = get("url")

            // Both are null for data-only messages. The matching builder setters are then skipped.
            val title = remoteMessage.notification?.title
            val body = remoteMessage.notification?.body

            // On Android 8 and later the notification shows only if a channel with this id exists.
            val notificationBuilder = NotificationCompat.Builder(applicationContext, "hoboapp_default_notification_channel")
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(ContextCompat.getColor(applicationContext, R.color.hoboYellowDark))

            title?.apply { notificationBuilder.setContentTitle(this) }
            body?.apply { notificationBuilder.setContentText(this) }

            val notificationDefaults = Notification.DEFAULT_ALL
            notificationBuilder.setDefaults(notificationDefaults)
                    .setAutoCancel(true)

            val mainActivityIntent = MainActivity.intent(this@MyFirebaseMessagingService, type, uriString)
            // Every notification uses request code 0. Where intents differ only in extras, they
            // share one PendingIntent, and FLAG_UPDATE_CURRENT gives all of them the newest
            // extras.
            val pendingIntent = PendingIntent.getActivity(applicationContext, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder.setContentIntent(pendingIntent)

            // A random id keeps earlier notifications from being replaced, though ids can collide.
            // The same id goes into the event so MainActivity can refer to this notification.
            val notifyInt = Random().nextInt()
            NotificationManagerCompat.from(applicationContext).apply {
                notify(notifyInt, notificationBuilder.build())
            }

            // Notify MainActivity for handling via EventBus
            EventBus.getDefault().apply {
                // Sticky, so MainActivity still receives it if it registers after the post.
                postSticky(
                        MainActivity.NotificationEvent(notifyInt, type, uriString)
                )
            }
        }
    }
}
