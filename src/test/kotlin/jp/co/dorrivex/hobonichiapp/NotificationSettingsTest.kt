/*
 * Robolectric tests for the notification settings screen, reached from the fifth tab's menu, and
 * for the preference screen that a "pref:" link in the misc list opens. Each test opens
 * MainActivity through openNotifications and flips topic switches. It then checks three things:
 * the stored Preference flag, the Firebase topic operation queue, and which history rows stay
 * listed. The tests share three pieces of state. The controller field is set when the screen is
 * opened and is later read to see which activities were started. Renaming the served history file
 * makes a fetch fail until the file is put back. The shadow ConnectivityManager decides which
 * error text appears and allows a retry to be triggered by a connectivity broadcast.
 */
package jp.co.dorrivex.hobonichiapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.misc.MiscFragment
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.preferences.PreferenceNotificationActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

/** Side menu > Notifications (PreferenceNotificationFragment) and the "pref:" screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class NotificationSettingsTest {
    /**
     * Read again on every access rather than cached, so each test sees its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned by openNotifications or by preferenceScreenSwitchesSubscribe; reading it before
     * either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun defaults() {
        startSignedOutAfterGuide()
        // Defaults: darling and live are on, and store, event and Kyoto event are off. With these,
        // the first history shows the darling and live messages only.
        Preference.topicDarlingSubscribed = true
        Preference.topicLiveSubscribed = true
        Preference.topicStoreSubscribed = false
        Preference.topicEventSubscribed = false
        Preference.topicEventKyotoSubscribed = false
        setNetwork(true)
    }

    @Test
    fun topicSwitchesStoreSubscribeAndFilterTheHistory() {
        val list = openNotifications()
        waitUntil { list.findViewWithText("Live tonight") != null }
        // The third title is empty because that darling message has no title. historyTitles still
        // counts it, since it keys on the message text view rather than on the title.
        assertEquals(listOf("Today's column", "Live tonight", ""), historyTitles(list))

        // Off: the choice is stored, the topic unsubscribed and its messages leave the list.
        switchOf(list, R.string.notifications_topic_darling).performClick()
        assertFalse(Preference.topicDarlingSubscribed)
        // Only the end of the queue is compared, so operations queued by earlier tests in the same
        // JVM do not matter.
        assertQueued(",U!darling")
        assertEquals(listOf("Live tonight"), historyTitles(list))

        switchOf(list, R.string.notifications_topic_store).performClick()
        switchOf(list, R.string.notifications_topic_event).performClick()
        assertTrue(Preference.topicStoreSubscribed && Preference.topicEventSubscribed)
        // Two clicks append two operations in click order, so store comes before event.
        assertQueued(",S!store_reminder,S!event")
        assertEquals(listOf("Live tonight", "Store reminder", "Event news"), historyTitles(list))

        // The text view found may not be clickable itself, so clickUp walks up to the first
        // clickable ancestor, which is the row.
        list.findViewWithText("Event news")!!.clickUp()
        // nextStartedActivity removes the start it returns from the shadow's queue, so each start
        // can be read only once.
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        assertEquals("https://www.app-host.example/news/event-1.html", opened.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL))

        // A message without a link opens nothing.
        switchOf(list, R.string.notifications_topic_darling).performClick()
        waitUntil { list.findViewWithText("A message without a title or a link.") != null }
        list.findViewWithText("A message without a title or a link.")!!.clickUp()
        // The start at the top of the test was already taken, so null here means this tap started
        // nothing.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun historyFetchedLaterForTopicsNotSubscribedShowsOnceSubscribed() {
        // Live is off, so live history that arrives later belongs to an unsubscribed topic.
        Preference.topicLiveSubscribed = false
        val history = TestServer.file("hoboapp/data/notification_history.json")
        val moved = TestServer.file("hoboapp/data/notification_history.json.away")
        // With the served file moved away, the first fetch fails. The network is still connected
        // from the defaults, so the plain could-not-finish text shows rather than the offline one.
        history.renameTo(moved)
        val list = openNotifications()
        val failed = app.getString(R.string.web_error_could_not_finish)
        waitUntil { controller.get().window.decorView.findViewWithText(failed) != null }
        // Darling is switched off while the fetch has failed. Together with the defaults, this
        // leaves every history topic unsubscribed when the retry lands.
        switchOf(list, R.string.notifications_topic_darling).performClick()

        // The retry brings history of unsubscribed topics only; it shows when its topic is turned on.
        moved.renameTo(history)
        // The request count is taken before the broadcast, so the wait below passes only once the
        // retry has actually been sent.
        val asked = TestServer.server.requestedPaths().size
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { TestServer.server.requestedPaths().size > asked }
        // A request is counted when it is made, before its response is handled, so a real pause
        // lets the response land before the list is checked.
        Thread.sleep(500)
        // Empty: darling was turned off above, live is off from the start of this test, and store
        // and event are off by default.
        assertEquals(emptyList<String>(), historyTitles(list))
        switchOf(list, R.string.notifications_topic_live).performClick()
        assertEquals(listOf("Live tonight"), historyTitles(list))
    }

    @Test
    fun osSettingsAlertAndRetryAfterAFailedFetch() {
        // With OS-level notifications off, the screen should show its settings alert and disable
        // the topic switches.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val history = TestServer.file("hoboapp/data/notification_history.json")
        val moved = TestServer.file("hoboapp/data/notification_history.json.away")
        history.renameTo(moved)
        // Offline, so the failed fetch shows the not-connected text instead of the generic one.
        setNetwork(false)
        val list = openNotifications()
        // The alert and the settings button are siblings of the list, so they are searched from
        // its parent.
        val root = list.parent as View
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.system_settings_alert).visibility)
        assertFalse(switchOf(list, R.string.notifications_topic_live).isEnabled)
        root.findViewById<View>(R.id.goto_settings_button).performClick()
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's details page through a package: URI.
        assertEquals("package:" + app.packageName, settings.dataString)

        val offline = app.getString(R.string.web_error_could_not_finish_not_connected)
        waitUntil { controller.get().window.decorView.findViewWithText(offline) != null }

        moved.renameTo(history)
        // The file is restored and the network turned back on before the broadcast, so the retry
        // succeeds. The live row appears because live is subscribed by default.
        setNetwork(true)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { list.findViewWithText("Live tonight") != null }

        // Back from the system settings with notifications on: the alert goes.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // The OS setting is checked again on resume, so a pause and resume stands in for coming
        // back from the system settings.
        controller.pause().resume()
        waitUntil { true }
        assertEquals(View.GONE, root.findViewById<View>(R.id.system_settings_alert).visibility)
        assertTrue(switchOf(list, R.string.notifications_topic_live).isEnabled)
    }

    @Test
    fun preferenceScreenSwitchesSubscribe() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Tab 4's custom view opens the menu that holds both the misc item and the notifications
        // item.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.customView!!.performClick()
        main.clickText(main.getString(R.string.menu_item_misc))
        val misc = main.supportFragmentManager.fragments.first { it is MiscFragment }
        val miscList = misc.requireView().findViewById<RecyclerView>(R.id.misc_recycler_view)
        val adapter = miscList.adapter as MiscRecyclerAdapter
        // Adds a TEXT item whose link uses the pref: scheme, so that tapping it goes through the
        // misc adapter's link handling.
        adapter.items = adapter.items + MiscItem(MiscItem.Type.TEXT.rawValue, "Notification preferences", null, "pref:notification")
        adapter.notifyDataSetChanged()
        waitUntil { true }
        main.clickText("Notification preferences")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PreferenceNotificationActivity::class.java.name, intent.component?.className)

        // Robolectric records started activities without launching them, so the captured intent is
        // used to build the preference screen by hand.
        val screen = Robolectric.buildActivity(PreferenceNotificationActivity::class.java, intent).setup().get()
        waitUntil { true }
        screen.clickText(app.getString(R.string.notifications_topic_live))
        val stored = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
        // The fallback is true, so reading false proves an off value was stored. Turning live off
        // unsubscribes event_and_live.
        assertFalse(stored.getBoolean(app.getString(R.string.notifications_topic_live_key), true))
        assertQueued(",U!event_and_live")
        screen.clickText(app.getString(R.string.notifications_topic_event_kyoto))
        // The fallback here is false, so true proves the Kyoto event switch was stored as on.
        assertTrue(stored.getBoolean(app.getString(R.string.notifications_topic_event_kyoto_key), false))
        assertQueued(",S!event_kyoto")
    }

    private fun openNotifications(): RecyclerView {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.customView!!.performClick()
        main.clickText(main.getString(R.string.menu_item_notifications))
        // The fragment is looked up by class simple name rather than by type. first throws
        // NoSuchElementException if no such fragment is attached.
        val fragment: Fragment = main.supportFragmentManager.fragments.first { it.javaClass.simpleName == "PreferenceNotificationFragment" }
        return fragment.requireView().findViewById(R.id.recycler_view)
    }

    /** The titles of the history rows, in order. */
    private fun historyTitles(list: RecyclerView): List<String> {
        waitUntil { true }
        // Only attached children are read, so rows scrolled off screen are not counted. Topic rows
        // have no message text view and are filtered out.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.message_text_view) != null }
            .map { it.findViewById<TextView>(R.id.title_text_view).text.toString() }
    }

    private fun switchOf(list: RecyclerView, title: Int): Switch {
        waitUntil { true }
        // The switch is found in the label's parent row. The !! throws if the label is not laid
        // out.
        return (list.findViewWithText(app.getString(title))!!.parent as View).findViewById(R.id.switch_view)
    }

    private fun View.clickUp() {
        var view: View? = this
        // If no ancestor is clickable, view ends up null and the !! on the next line throws.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        waitUntil { true }
    }

    /**
     * The served FirebaseMessaging queues topic operations (S!topic, U!topic) until Play services
     * takes them, in the preferences of the context it started with (this JVM's first test), hence
     * read back from the file.
     */
    @Suppress("DEPRECATION")
    private fun assertQueued(operations: String) {
        val context = FirebaseApp.getInstance().applicationContext
        // MODE_MULTI_PROCESS makes the file be read again even if it is already loaded, so writes
        // made through another SharedPreferences instance are seen. Because this mode is
        // deprecated, the @Suppress annotation is needed.
        waitUntil { context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_MULTI_PROCESS)
            .getString("topic_operation_queue", "")!!.endsWith(operations) }
    }

    /**
     * Sets a Wi-Fi active network whose coarse state and detailed state agree: both connected, or
     * both disconnected.
     */
    private fun setNetwork(connected: Boolean) {
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }
}
