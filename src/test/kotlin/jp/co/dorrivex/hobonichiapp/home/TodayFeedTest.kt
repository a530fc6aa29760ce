/*
 * Checks the home feed screen through TodayScreen, whose items list holds the built cells. It
 * covers a failed first fetch that runs again on a connectivity broadcast, and every cell kind
 * with its images and texts. It also covers refresh by pull and by the reload menu item, scrolling
 * back to the top on reselecting the tab, and how the event banners and an empty past day change
 * the cells.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.TestServer
import jp.co.dorrivex.hobonichiapp.findViewWithText
import jp.co.dorrivex.hobonichiapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class TodayFeedTest {
    private fun network(up: Boolean) {
        // Replaces the active network with a Wi-Fi one that is available and either connected or
        // disconnected.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (up) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    /**
     * Counts the requests for home.json so far; comparing counts shows whether a step fetched the
     * feed.
     */
    private fun TodayScreen.feedRequests() = TestServer.server.requestedPaths().count { it.endsWith("home.json") }

    @Test
    fun feedFillsEveryCellKindAndAFailedFetchRunsAgainWhenTheNetworkIsBack() {
        network(true)
        // Built with a lambda returning null, the first fetch fails: the error text shows and no
        // cells exist.
        val today = TodayScreen { null }
        val couldNotLoad = today.main.getString(R.string.web_error_could_not_finish)
        waitUntil { today.main.window.decorView.findViewWithText(couldNotLoad) != null }
        assertEquals(0, today.items.size)

        // Still offline: the broadcast does not fetch.
        network(false)
        // A connectivity broadcast while still offline leaves the request count unchanged.
        val before = today.feedRequests()
        today.main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        today.settle()
        assertEquals(before, today.feedRequests())

        // With the feed answered and the network up, the same broadcast fetches again and the
        // error goes away.
        today.feed(today.original)
        network(true)
        today.main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        today.loaded()
        assertNull(today.main.window.decorView.findViewWithText(couldNotLoad))

        // distinct keeps first-seen order, so this checks all seventeen kinds and the order in
        // which they first appear.
        val kinds = today.items.map { it.javaClass.simpleName }.distinct()
        assertEquals(listOf("Banner", "Darling", "Footer", "Separator", "ReadingHeading", "ReadingLarge", "ReadingHalf",
            "ReadingSmall", "Link", "Header", "Store", "Live", "Koneta", "Regular", "FollowMe", "RowSeparator", "FooterSmall"), kinds)
        assertNotNull(today.main.findViewById<ImageView>(R.id.header_icon).drawable)
        assertNotNull(today.show(HomeItem.Banner::class.java).findViewById<ImageView>(R.id.image_view).drawable)
        assertNotNull(today.show(HomeItem.Header::class.java).findViewById<ImageView>(R.id.date_image_view).drawable)
        val large = today.show(HomeItem.ReadingLarge::class.java)
        for (text in listOf("Today's large story", "NEW", "Books")) assertNotNull(text, large.findViewWithText(text))
        val half = today.show(HomeItem.ReadingHalf::class.java)
        for (text in listOf("Half story one", "LIVE", "Half story two", "Diary", "Food")) assertNotNull(text, half.findViewWithText(text))
        assertNotNull(today.show(HomeItem.Live::class.java, 1).findViewWithText("Making the new planner"))
        assertNotNull(today.show(HomeItem.Koneta::class.java).findViewWithText("A little story"))
        assertNotNull(today.show(HomeItem.FooterSmall::class.java, 4).findViewWithText("App terms of use"))
    }

    /** The pull gesture ends in the layout's refresh listener (its spinner animation does not run here). */
    private fun TodayScreen.pull() {
        // The refresh listener is private, so it is read by reflection and called as the end of a
        // pull would call it.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh runs, the spinner must be off again.
        assertEquals(false, swipe.isRefreshing)
    }

    private fun TodayScreen.shows(position: Int, title: String) {
        // Waits until the cell at position is a reading heading with that title; any other cell
        // type fails the cast.
        waitUntil { (items[position] as HomeItem.ReadingHeading).title == title }
        assertNotNull(show(position).findViewWithText(title))
    }

    @Test
    fun pullAndTheReloadItemFetchAgainAndReselectingTheTabGoesToTheTop() {
        val today = TodayScreen()
        today.loaded()

        today.feed(today.original.replace("Winter special opens today", "Winter special, day two"))
        today.pull()
        today.shows(4, "Winter special, day two")

        today.feed(today.original.replace("Winter special opens today", "Winter special, day three"))
        today.fragment.view!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_reload, 0)
        today.shows(4, "Winter special, day three")

        // A reload the server does not answer keeps the list and shows no error over it.
        today.feed(null)
        today.pull()
        today.settle()
        // The 43 cells from the last good fetch stay after the unanswered reload.
        assertEquals(43, today.items.size)
        assertNull(today.main.window.decorView.findViewWithText(today.main.getString(R.string.web_error_could_not_finish)))

        today.show(40)
        val layout = today.list.layoutManager as LinearLayoutManager
        // Selecting tab 0 while it is the shown tab counts as a reselect, after which the first
        // visible cell is position 0 again.
        today.main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
        today.settle(2000)
        assertEquals(0, layout.findFirstVisibleItemPosition())
    }

    private fun TodayScreen.reloadWith(edit: (JSONObject) -> Unit) {
        val json = JSONObject(original).also(edit)
        feed(json.toString())
        val before = items
        fragment.view!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_reload, 0)
        // Waits for a new list object by identity, since a reload can build equal content.
        waitUntil { items !== before }
    }

    @Test
    fun eventBannerCellFollowsTheBannerCountAndAnEmptyPastDayIsLeftOut() {
        val today = TodayScreen()
        today.loaded()
        val banners = listOf("https://www.daily-site.example/articles/event-1.html", "https://www.daily-site.example/articles/event-2.html")

        // With one event banner, the cell at 12 is a Store linking to it.
        today.reloadWith { it.getJSONArray("event_banner").remove(1) }
        assertEquals(banners[0], (today.items[12] as HomeItem.Store).link)

        // Cutting the first day to a single content shifts the cells, and with both banners the
        // cell at 8 is a Link holding both.
        today.reloadWith { val day = it.getJSONArray("days").getJSONObject(0).getJSONArray("contents"); while (day.length() > 1) day.remove(1) }
        val link = today.items[8] as HomeItem.Link
        assertEquals(banners, listOf(link.link1, link.link2))

        // Keeping two days and emptying the second adds no cells for it, so Link and Separator are
        // followed straight by Store.
        today.reloadWith { val days = it.getJSONArray("days"); while (days.length() > 2) days.remove(2); days.getJSONObject(1).put("contents", JSONArray()) }
        assertEquals(listOf("Link", "Separator", "Store"), today.items.subList(12, 15).map { it.javaClass.simpleName })
    }
}
