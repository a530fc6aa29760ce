/*
 * Tests a push message from the point where it is delivered to the app's messaging service to what
 * the user sees. receive builds a fresh MyFirebaseMessagingService and passes it a RemoteMessage
 * made from type, url, title and body. The tests then inspect the posted notifications through the
 * shadow NotificationManager and launch MainActivity with a notification's saved content intent.
 * They also read the tab badges and check FirebaseInAppMessaging suppression as tabs change. In
 * the assertions shown, type "home" maps to tab 0 and type "featured" maps to tab 3.
 */
package jp.co.dorrivex.hobonichiapp

import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.messaging.RemoteMessage
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.messaging.MyFirebaseMessagingService
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push message: notification, tap to open, tab badge, in-app message suppression. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A shadow over the NotificationManager, fetched again on each access.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun defaults() {
        startSignedOutAfterGuide()
        Preference.homeUpdateState = Preference.UpdateState(0)
        Preference.featuredUpdateState = Preference.UpdateState(3)
    }

    @Test
    fun tappedNotificationMarksTodayAndOpensItsUrl() {
        val url = "https://www.mainsite.example/news/1.html"
        // One message for a tab and one of type "other". Both have titles, so both post
        // notifications.
        receive("home", url, "News", "Something new")
        receive("other", "https://www.mainsite.example/x.html", "Other", "Not for a tab")
        assertEquals(2, notifications.allNotifications.size)
        val posted = notifications.allNotifications.first { it.extras.getString("android.title") == "News" }
        assertEquals("hoboapp_default_notification_channel", posted.channelId)
        // The channel the notification names must also have been created.
        assertTrue(notifications.notificationChannels.any { it.id == posted.channelId })

        val newer = notifications.allNotifications.first { it.extras.getString("android.title") == "Other" }
        // The newer notification keeps its own URL, so the second message does not overwrite what
        // the first one carries.
        assertEquals("https://www.mainsite.example/x.html", shadowOf(newer.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_URL))
        // The tap's CLEAR_TOP recreates a running MainActivity only with the default launch mode.
        val declared = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, declared.launchMode)
        // Tapping the older notification opens MainActivity with its own message's type and URL.
        val tap = shadowOf(posted.contentIntent).savedIntent
        // The activity is only created and started here, so the badge can be read before resume
        // opens the URL.
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).create().start()
        val main = controller.get()
        // Tab 0 shows a count of 1 for the single home message.
        assertEquals("1", badge(main, 0).text.toString())
        controller.resume().visible()
        waitUntil { true }
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        assertEquals(url, opened.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL))
        // Opening the tapped URL on resume clears the badge of the tab it belongs to.
        assertEquals(View.INVISIBLE, badge(main, 0).visibility)
    }

    @Test
    fun messageWhileRunningMarksTheBadgeAndInAppMessagesWaitForToday() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { true }
        assertFalse(FirebaseInAppMessaging.getInstance().areMessagesSuppressed())

        // With no title, no notification keys are added, so this is a data-only message; it still
        // marks tab 3's badge.
        receive("featured", "https://www.mainsite.example/featured/2.html", null, null)
        waitUntil { true }
        assertEquals(View.VISIBLE, badge(main, 3).visibility)
        receive(null, null, "No type", "No tab")
        waitUntil { true }
        // A message with no type marks no tab, so tab 0's badge stays hidden.
        assertEquals(View.INVISIBLE, badge(main, 0).visibility)

        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        waitUntil { true }
        // In-app messages are suppressed while a tab other than 0 is selected and allowed again on
        // tab 0.
        assertTrue(FirebaseInAppMessaging.getInstance().areMessagesSuppressed())
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
        waitUntil { true }
        assertFalse(FirebaseInAppMessaging.getInstance().areMessagesSuppressed())
    }

    private fun receive(type: String?, url: String?, title: String?, body: String?) {
        // A new service instance is built and created for every message.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val builder = RemoteMessage.Builder("sender@fcm.googleapis.com")
        type?.let { builder.addData("type", it) }
        url?.let { builder.addData("url", it) }
        // The notification keys are added only when a title is given; otherwise the message
        // carries data only.
        if (title != null) builder.addData("gcm.n.e", "1").addData("gcm.notification.title", title).addData("gcm.notification.body", body)
        service.onMessageReceived(builder.build())
    }

    private fun badge(main: MainActivity, tab: Int): TextView =
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.customView!!.findViewById(R.id.tab_badge)
}
