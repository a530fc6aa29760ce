/*
 * Starts MainActivity with both guide flags cleared and follows the first-run path through
 * GuideActivity and, after it, LoginActivity. Robolectric does not pass results between these
 * activities, so each test hands a result back by hand with receiveResult. One test backs out of
 * the guide and expects MainActivity to finish. The other test goes through the guide, picks
 * "later" at sign-up and expects the five tabs with a loaded feed.
 */
package jp.co.dorrivex.hobonichiapp

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.account.LoginActivity
import jp.co.dorrivex.hobonichiapp.guide.GuideActivity
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun firstRun() {
        // Reading the object starts the content server and sets the server property before any
        // activity is built.
        TestServer.server
        Preference.applicationGuideOnceLaunched = false
        Preference.favoritesGuideOnceLaunched = false
    }

    @Test
    fun firstRunShowsTheGuideAndLeavingItClosesTheApp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // On a first run MainActivity starts the guide for a result right away.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(GuideActivity::class.java.name, started.intent.component?.className)

        val guide = Robolectric.buildActivity(GuideActivity::class.java, started.intent).setup().get()
        val tabs = guide.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(5, tabs.tabCount)
        assertTrue(guide.window.decorView.findViewWithText(guide.getString(R.string.store_title)) != null)

        // Backing out of the guide sets a result that makes MainActivity finish once it receives
        // it.
        guide.onBackPressed()
        shadowOf(main).receiveResult(started.intent, shadowOf(guide).resultCode, shadowOf(guide).resultIntent)
        assertTrue(main.isFinishing)
    }

    @Test
    fun afterTheGuideTheFiveTabsShowTheTodayFeed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guideIntent = shadowOf(main).nextStartedActivityForResult.intent
        val guide = Robolectric.buildActivity(GuideActivity::class.java, guideIntent).setup().get()
        // The start button sets the application guide flag and, on the next lines, starts
        // LoginActivity for a result.
        guide.clickText(guide.getString(R.string.guide_start))
        assertTrue(Preference.applicationGuideOnceLaunched)

        // The guide offers sign-up; "later" leaves it for good.
        val loginIntent = shadowOf(guide).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, loginIntent.intent.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent.intent).setup().get()
        login.clickText(login.getString(R.string.button_later))
        assertTrue(Preference.favoritesGuideOnceLaunched)
        shadowOf(guide).receiveResult(loginIntent.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // The guide reports RESULT_OK only after the login screen's result has been passed back to
        // it.
        assertEquals(Activity.RESULT_OK, shadowOf(guide).resultCode)
        shadowOf(main).receiveResult(guideIntent, shadowOf(guide).resultCode, shadowOf(guide).resultIntent)
        assertTrue(!main.isFinishing)

        assertEquals(5, main.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // adapter may still be null while the feed loads, so it counts as zero; the test needs
        // more than 10 items from the served feed.
        waitUntil { (list.adapter?.itemCount ?: 0) > 10 }
    }
}
