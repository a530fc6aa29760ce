/*
 * Drives MainActivity against the local content server by rewriting the served remote_config.json
 * and resetting FirebaseRemoteConfig, so that the next fetch picks up the new values. The
 * featured_* values turn tab 3 from Random into a web tab, and the tab2_* values do the same to
 * tab 1, which starts as Recommended. Both tabs get downloaded icons, and they turn back when the
 * values are removed. setUp marks both guides as seen, passes null for every featured and tab2
 * setting and clears the topic flag, so each test starts from the default tabs. The helpers
 * advance the main looper clock in fixed slices so that delayed icon results and tab swaps can
 * land.
 */
package jp.co.dorrivex.hobonichiapp

import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import jp.co.dorrivex.hobonichiapp.featured.FeaturedWebViewFragment
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.messaging.MessagingManager
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.random.RandomFragment
import jp.co.dorrivex.hobonichiapp.recommended.RecommendedFragment
import jp.co.dorrivex.hobonichiapp.webview.Tab2WebViewFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * Base for every icon URL, featured and tab2 alike; the second test finds the request path
     * /hoboapp/images/missing.png, which comes from this base.
     */
    private val images = "https://www.daily-site.example/hoboapp/images/"
    /**
     * The eight featured_* pairs, spread into serve as varargs; removing them all, as serve()
     * does, is what turns tab 3 back.
     */
    private val featured = arrayOf(
        "featured_web_url" to "https://www.mainsite.example/featured/",
        "featured_tab_title" to "Feature",
        "featured_tab_icon" to images + "tab_icon.png",
        "featured_tab_selected_icon" to images + "tab_icon_selected.png",
        "featured_fcm_topic_value" to "feature_topic",
        "featured_fcm_topic_display_name" to "Feature news",
        "featured_guide_title" to "Welcome",
        "featured_guide_message" to "Try the feature tab")
    /**
     * Only the selected icon file varies, so a test can point it at a file the server does not
     * have while the other three values stay valid.
     */
    private fun tab2(selectedIcon: String) = arrayOf("tab2_web_url" to "https://www.secondsite.example/tab2/",
        "tab2_title" to "Store", "tab2_icon" to images + "tab_icon.png", "tab2_selected_icon" to images + selectedIcon)

    @Before
    fun setUp() {
        Preference.applicationGuideOnceLaunched = true
        Preference.favoritesGuideOnceLaunched = true
        // Null for each of the ten featured settings and, on the next line, each of the six tab2
        // settings, so a fetch is the only way a web tab appears.
        Preference.setFeatured(null, null, null, null, null, null, null, null, null, null)
        Preference.setTab2(null, null, null, null, null, null)
        // Starting unsubscribed is what makes the bell loop in the first test read on, off, on:
        // the first press subscribes.
        Preference.topicFeaturedSubscribed = false
    }

    /** The values the content server answers from now on; the next fetch asks it. */
    private fun serve(vararg values: Pair<String, String>) {
        // serve() with no pairs writes {}, which the tests use to mean every remote value is gone.
        TestServer.file("hoboapp/remote_config.json").writeText(JSONObject(values.toMap()).toString())
        FirebaseRemoteConfig.resetForTests()
    }

    /** Waits with the clock running slower than real time: Picasso hands its results over after a delay. */
    private fun waitFor(condition: () -> Boolean) = waitUntil { idleFor(10); condition() }

    /**
     * Moves Robolectric's main looper clock forward by ms and runs each task that falls due in
     * that span.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reads the tab_title view inside the tab's custom view; fails with a null error if the tab or
     * its custom view is missing.
     */
    private fun title(tabs: TabLayout, index: Int) = tabs.getTabAt(index)!!.customView!!.findViewById<TextView>(R.id.tab_title).text.toString()

    /**
     * The 300 ms after selecting gives the pager and any pending tab swap time to run before the
     * test looks at pages.
     */
    private fun select(tabs: TabLayout, index: Int) {
        tabs.getTabAt(index)!!.select()
        idleFor(300)
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this finds
     * the fragment now shown at a pager position.
     */
    private fun MainActivity.page(index: Int): Fragment =
        supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$index")!!

    private fun Fragment.loadedUrl() = shadowOf(view!!.findViewById<WebView>(R.id.fragment_web_view)).lastLoadedUrl

    /**
     * Null when no dialog fragment is showing, which the tests use to check that the guide is not
     * shown a second time.
     */
    private fun MainActivity.guideDialog() =
        supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull { it.dialog?.isShowing == true }

    @Test
    fun remoteConfigTurnsRandomAndRecommendedIntoWebTabsAndBack() {
        serve(*featured, *tab2("tab_icon_selected.png"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        // Waits for both swaps: tab 3 titled Feature and tab 1 titled Store.
        waitFor { title(tabs, 3) == "Feature" && title(tabs, 1) == "Store" }
        assertNotNull(Preference.featuredTabIconBitmap)
        assertNotNull(Preference.tab2SelectedIconBitmap)
        // A StateListDrawable means the normal and selected icons were combined into one drawable
        // for the tab.
        assertTrue(tabs.getTabAt(3)!!.customView!!.findViewById<ImageView>(R.id.tab_image).drawable is StateListDrawable)

        select(tabs, 3)
        val feature = main.page(3) as FeaturedWebViewFragment
        assertEquals("https://www.mainsite.example/featured/", feature.loadedUrl())
        // Opening the featured tab for the first time shows the guide dialog with
        // featured_guide_message.
        val guide = main.guideDialog()!!
        assertNotNull(guide.dialog!!.window!!.decorView.findViewWithText("Try the feature tab"))
        guide.dismiss()

        // The bell turns the topic on, off and on.
        val toolbar = feature.view!!.findViewById<Toolbar>(R.id.fragment_web_view_toolbar)
        assertTrue(toolbar.menu.findItem(R.id.menu_item_notification).isVisible)
        // Each press toggles the topic; the toast names it by featured_fcm_topic_display_name, so
        // the expected text is the subscribed or unsubscribed format filled with "Feature news".
        for (on in listOf(true, false, true)) {
            toolbar.menu.performIdentifierAction(R.id.menu_item_notification, 0)
            assertEquals(on, "feature_topic" in MessagingManager.getSubscribedTopics())
            assertEquals(main.getString(if (on) R.string.message_subscribed_format else R.string.message_unsubscribed_format,
                "Feature news"), ShadowToast.getTextOfLatestToast())
        }

        select(tabs, 1)
        assertEquals("https://www.secondsite.example/tab2/", (main.page(1) as Tab2WebViewFragment).loadedUrl())
        // Leaving tab 3 and coming back must not show the guide again.
        select(tabs, 0)
        select(tabs, 3)
        assertTrue(main.guideDialog() == null)

        // Values removed: leaving the tab fetches them, and both tabs turn back; the topic is left.
        serve()
        select(tabs, 0)
        waitFor { title(tabs, 3) == main.getString(R.string.random_title) }
        assertEquals(main.getString(R.string.recommended_title), title(tabs, 1))
        assertTrue(main.page(1) is RecommendedFragment && main.page(3) is RandomFragment)
        // The stored flag is cleared even though the messaging topic itself stays.
        assertFalse(Preference.topicFeaturedSubscribed)
    }

    @Test
    fun aSelectedTabIsSwappedOnlyOnceLeftAndAnIconThatDoesNotLoadKeepsItsTab() {
        // Only the featured values are served; tab 1 stays Recommended.
        serve(*featured)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        waitFor { title(tabs, 3) == "Feature" }

        // The values go while a fetch is on its way and the user opens the featured tab.
        serve()
        // Tabs 2 and 3 are selected back to back with no idling, so the user is already on the
        // featured tab when the emptied values arrive.
        tabs.getTabAt(2)!!.select()
        tabs.getTabAt(3)!!.select()
        // The stored settings now say not featured, yet the lines after this show the selected tab
        // keeping its page and title.
        waitFor { !Preference.isFeatured }
        idleFor(300)
        assertTrue(main.page(3) is FeaturedWebViewFragment)
        assertEquals("Feature", title(tabs, 3))
        // The swap to RandomFragment happens only once the user leaves the tab.
        select(tabs, 0)
        assertTrue(main.page(3) is RandomFragment)
        assertEquals(main.getString(R.string.random_title), title(tabs, 3))

        // Nothing is stored or swapped when an icon fails, whether by error or after the 5 s limit.
        serve(*tab2("missing.png"))
        select(tabs, 2)
        // Waits until the server has really been asked for the missing icon, then idles past the 5
        // s limit so both the error path and the timeout path have run.
        waitFor { "/hoboapp/images/missing.png" in TestServer.server.requestedPaths() }
        idleFor(6000)
        assertFalse(Preference.isTab2Featured)
        assertTrue(main.page(1) is RecommendedFragment)
    }
}
