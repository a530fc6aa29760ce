package jp.co.dorrivex.hobonichiapp

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.android.gms.measurement.AppMeasurementService
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.RemoteMessage
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.messaging.MyFirebaseMessagingService
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The analytics calls of the push and notification jobs, as the served Firebase Analytics takes
 * them: it checks each name and value and logs an error for any it refuses.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingEventsTest {
    @Test
    fun eventsOfThePushAndTopicJobsAreTakenWithoutError() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric binds no service by itself: the analytics client gets the served local
        // measurement service, as on a device.
        val service = Robolectric.buildService(AppMeasurementService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AppMeasurementService::class.java),
            service.onBind(Intent("com.google.android.gms.measurement.START")))
        startSignedOutAfterGuide()
        // Starting unsubscribed makes the tap below turn the topic on and set its user property.
        Preference.topicEventKyotoSubscribed = false
        // Only log entries after this mark count; startup logging is ignored.
        val mark = ShadowLog.getLogs().size

        // A push message opened from its notification logs notificationOpenUrl.
        val url = "https://www.mainsite.example/news/3.html"
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender").addData("type", "home").addData("url", url).build())
        // The notification's content intent is the one a tap would send. MainActivity is started
        // with it, as after a tap.
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications[0].contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitUntil { true }
        // MainActivity hands the pushed url on to WebViewActivity.
        assertEquals(WebViewActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // A topic switch sets the subscribed-topics user properties.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.customView!!.performClick()
        main.clickText(main.getString(R.string.menu_item_notifications))
        main.clickText(main.getString(R.string.notifications_topic_event_kyoto))

        // The client takes events in order: once it has refused this one, it has seen the above.
        FirebaseAnalytics.getInstance(app).logEvent("end-of-test", Bundle())
        // "Service invalid": no Play services here, so the client takes its local service.
        val refused = { ShadowLog.getLogs().drop(mark).filter { it.tag == "FA" && it.type >= Log.WARN && it.msg != "Service invalid" }.map { it.msg } }
        // The client works on its own threads through the bound service, so this wait is longer
        // than the default.
        waitUntil(30000) { refused().any { it.endsWith(": end-of-test") } }
        // Any other warning or error means an earlier event or user property was refused.
        assertEquals(listOf<String>(), refused().filter { !it.contains("end-of-test") })
    }
}
