/*
 * Opens the side menu through the fifth tab of MainActivity and works through its rows. It covers
 * search, the contents list, account, notifications, misc, store and random, then the two app
 * cells, then closing the menu by tapping its background. Each row is found by its title in
 * MiscRecyclerAdapter and scrolled into view until a holder is bound. The resumed fragment or the
 * last URL loaded in the shown WebView tells what the row opened. The @Config qualifiers fix the
 * screen at hdpi so that the menu width can be checked in pixels.
 */
package jp.co.dorrivex.hobonichiapp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.account.AccountFragment
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.misc.MiscFragment
import jp.co.dorrivex.hobonichiapp.preferences.PreferenceNotificationFragment
import jp.co.dorrivex.hobonichiapp.random.RandomFragment
import jp.co.dorrivex.hobonichiapp.webview.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SideMenuTest {

    @Test
    @Config(qualifiers = "w411dp-h731dp-hdpi")
    fun theMenuSearchesOpensItsEntriesAndClosesOnATapOutside() {
        val main = startApp().get()
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        val menu = main.findViewById<View>(R.id.menu_view)
        val list = main.findViewById<RecyclerView>(R.id.menu_recycler_view)

        main.openMenu()
        assertEquals(450, list.width)   // 300dp at density 1.5
        // With the search field empty, tapping the search icon must leave the menu open and the
        // selected tab unchanged.
        list.holderAt(0).itemView.findViewById<View>(R.id.search_icon_image_view).performClick()
        settle()
        assertEquals(View.VISIBLE, menu.visibility)   // empty search: nothing happens
        assertEquals(0, tabs.selectedTabPosition)
        // Leading and trailing spaces are trimmed and the rest is URL-encoded: "  pen & paper "
        // becomes q=pen%20%26%20paper, with spaces as %20 and & as %26.
        main.searchEditText!!.setText("  pen & paper ")
        main.searchEditText!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        assertEquals(View.INVISIBLE, menu.visibility)
        // Search results are shown in the page behind tab 4, the same tab that opens the menu.
        assertEquals(4, tabs.selectedTabPosition)
        assertEquals("https://www.portal.example/search/?q=pen%20%26%20paper", main.pageUrl())

        main.openMenu()
        list.tapRow(main.getString(R.string.menu_item_contents))
        assertEquals("https://www.portal.example/sp/contentslist.html", main.pageUrl())
        main.openMenu()
        list.tapRow(main.getString(R.string.menu_item_account))
        assertTrue(main.current() is AccountFragment)
        main.openMenu()
        list.tapRow(main.getString(R.string.menu_item_notifications))
        assertTrue(main.current() is PreferenceNotificationFragment)
        main.openMenu()
        list.tapRow(main.getString(R.string.menu_item_misc))
        assertTrue(main.current() is MiscFragment)
        main.openMenu()
        list.tapRow(main.getString(R.string.menu_item_store))
        assertEquals("https://www.portal.example/store/", main.pageUrl())
        main.openMenu()
        list.tapRow(main.getString(R.string.menu_item_random))
        // The random row does not open a page of its own; it selects tab 3 and its RandomFragment.
        assertEquals(3, tabs.selectedTabPosition)
        assertTrue(main.current() is RandomFragment)

        // Apps: the store app when it is there, else the same link in a browser.
        shadowOf(main.application).checkActivities(true)
        // Only a browser resolves the school app link; the store package does not, so the started
        // intent must carry no package.
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.dorrivex.school"))
        shadowOf(main.packageManager).addResolveInfoForIntent(browser, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.browser"; name = "Browser" }
        })
        main.openMenu()
        // The app cells sit in the menu's last row.
        val apps = list.holderAt(list.adapter!!.itemCount - 1).itemView
        apps.findViewById<View>(R.id.misc_school_view_app_cell).performClick()
        shadowOf(main).nextStartedActivity.let {
            assertNull(it.`package`)
            assertEquals("https://play.google.com/store/apps/details?id=jp.co.dorrivex.school", it.dataString)
        }
        settle()
        // This time an intent for the store package resolves, so the cell must target
        // com.android.vending directly.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.dokonoko.dokonokoapp"))
                .setPackage("com.android.vending")
        shadowOf(main.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        main.openMenu()
        apps.findViewById<View>(R.id.misc_dokonoko_view_app_cell).performClick()
        assertEquals("com.android.vending", shadowOf(main).nextStartedActivity.`package`)
        settle()

        main.openMenu()
        main.findViewById<View>(R.id.menu_background).performClick()
        settle()
        assertEquals(View.INVISIBLE, menu.visibility)
    }
}

/**
 * 500 ms of looper clock is enough for the menu's show and hide and for row taps to finish.
 */
private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

private fun MainActivity.openMenu() {
    // The menu opens from tab 4's custom view being clicked, not from selecting the tab.
    findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.customView!!.performClick()
    settle()
    assertEquals(View.VISIBLE, findViewById<View>(R.id.menu_view).visibility)
}

/**
 * A row off screen has no holder until the RecyclerView lays it out after the scroll; waitUntil
 * fails after its 10 s default if none appears.
 */
private fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
    scrollToPosition(position)
    waitUntil { settle(); findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!
}

private fun RecyclerView.tapRow(title: String) {
    // An unknown title gives index -1, which never gets a holder, so the call fails on the wait
    // timeout.
    holderAt((adapter as MiscRecyclerAdapter).items.indexOfFirst { it.title == title }).itemView.performClick()
    settle()
}

private fun MainActivity.current(): Fragment =
        supportFragmentManager.fragments.single { it.isResumed }

private fun MainActivity.pageUrl(): String? {
    // Runs the looper once so that a load posted by the last tap has reached the WebView before
    // its URL is read.
    waitUntil { true }
    val web = (current() as WebViewFragment).view!!.findViewById<WebView>(R.id.fragment_web_view)
    return shadowOf(web).lastLoadedUrl
}
