/*
 * Turns each incoming Firebase message into a system notification and also hands it straight to
 * MainActivity. The data payload's "type" and "url" go into both the tap intent and a sticky
 * EventBus event. Both are keyed by the same random notification id, so a tap can be matched to
 * its event. The title and body come from the message's notification part and are each optional.
 */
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

            val title = remoteMessage.notification?.title
            val body = remoteMessage.notification?.body

            val notificationBuilder = NotificationCompat.Builder(applicationContext, "hoboapp_default_notification_channel")
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(ContextCompat.getColor(applicationContext, R.color.hoboYellowDark))

            title?.apply { notificationBuilder.setContentTitle(this) }
            body?.apply { notificationBuilder.setContentText(this) }

            notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)

            // A random int makes clashes unlikely but possible; a repeated id would replace the
            // earlier notification and share its PendingIntent slot.
            val notificationId = Random().nextInt()

            val mainActivityIntent = MainActivity.intent(this@MyFirebaseMessagingService, type, uriString)
            // The notification id is the request code, so each notification keeps its own extras.
            val pendingIntent = PendingIntent.getActivity(applicationContext, notificationId, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder.setContentIntent(pendingIntent)

            NotificationManagerCompat.from(applicationContext).apply {
                notify(notificationId, notificationBuilder.build())
            }

            // Notify MainActivity for handling via EventBus
            EventBus.getDefault().apply {
                // Posted sticky, so MainActivity still receives the latest event if it registers
                // with EventBus after this post.
                postSticky(
                        MainActivity.NotificationEvent(notificationId, type, uriString)
                )
            }
        }
    }
}
