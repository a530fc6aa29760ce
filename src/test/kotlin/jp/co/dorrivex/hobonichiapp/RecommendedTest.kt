/*
 * Tests the recommended tab, a RecyclerView fed from a JSON list that serve writes to the test
 * server. Items carry a type, a publish date, texts and an optional link. Several items can share
 * one row, and the date becomes either "New" or the year. openRecommended selects tab 1. cell
 * scrolls a position into view and returns its bound view, texts collects all its strings, and
 * opened reads the URL of the web view that was started. pullToRefresh drags the
 * SwipeRefreshLayout far enough to start refreshing and then calls its listener directly. A second
 * test checks the error text while offline and while the server fails, and the retry on each
 * connectivity broadcast.
 */
package jp.co.dorrivex.hobonichiapp

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowNetworkInfo
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RecommendedTest {
    private val feed = TestServer.file("hoboapp/data/recommend.json")

    @Before
    fun setUp() {
        Preference.applicationGuideOnceLaunched = true
        Preference.favoritesGuideOnceLaunched = true
        Preference.setTab2(null, null, null, null, null, null)
    }

    /**
     * The date daysAgo days back, in local time, formatted yyyy-MM-dd, so take(4) gives its year.
     */
    private fun date(daysAgo: Int): String =
        SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.time)

    /**
     * By default the link is built from the title, so each item opens a distinct URL.
     */
    private fun item(type: Int, title: String, daysAgo: Int, link: String? = "https://www.feed-host.example/$title.html") =
        mapOf("type" to type, "publish_date" to date(daysAgo), "title" to title, "description" to "About $title",
            "image_url" to "https://www.daily-site.example/hoboapp/images/red.png", "link" to link)

    private fun serve(vararg items: Map<String, Any?>) = feed.writeText(JSONArray(items.map { JSONObject(it) }).toString())

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private lateinit var controller: ActivityController<MainActivity>

    private fun openRecommended(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        waitUntil { main.findViewById<View>(R.id.recommended_recycler_view) != null }
        return main
    }

    private fun cell(list: RecyclerView, position: Int): View {
        // Scrolling and then idling lets the holder bind. The !! throws if the position is still
        // not laid out.
        list.scrollToPosition(position)
        idleFor(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Walks the tree depth first, so the strings come in view order: for a paired row, the left
     * cell's strings come before the right cell's.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun opened(main: Activity) = shadowOf(main).nextStartedActivityForResult?.intent?.getStringExtra("web_view_extra_url")

    /** A pull far enough starts the spinner; its listener is called at the end of an animation Robolectric does not draw. */
    private fun pullToRefresh(list: RecyclerView) {
        val layout = list.parent as SwipeRefreshLayout
        val t = SystemClock.uptimeMillis()
        for (i in 0..20) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 20) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // 21 events, 16 ms apart. The finger moves down from y = 50 to y = 1050 in steps of
            // 50.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, 100f, 50f + i * 50, 0))
        }
        assertTrue(layout.isRefreshing)
        // mListener is a private field of the library class, so it is read by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun recommendedListShowsEachCellOpensLinksRefreshesAndScrollsToTop() {
        // Seven items make five rows. The wide item fills row 0. halfA and halfB are paired in row
        // 1. textImage fills row 2. noLink and textHalf are paired in row 3 even though textOnly
        // lies between them in the feed. textOnly fills row 4.
        serve(item(1, "wide", 3), item(3, "halfA", 90), item(3, "halfB", 91), item(2, "textImage", 400),
            item(4, "noLink", 30, link = null), item(5, "textOnly", 10), item(4, "textHalf", 800))
        val main = openRecommended()
        val list = main.findViewById<RecyclerView>(R.id.recommended_recycler_view)
        waitUntil { list.adapter?.itemCount == 5 }

        // Halves pair up past the wide cell between them; up to 90 days old is "New", older shows its year.
        assertEquals(listOf("New", "wide", "About wide"), texts(cell(list, 0)))
        // 90 days old still counts as "New", while 91 days shows the year. Half cells show no
        // description.
        assertEquals(listOf("New", "halfA", date(91).take(4), "halfB"), texts(cell(list, 1)))
        assertEquals(listOf(date(400).take(4), "textImage", "About textImage"), texts(cell(list, 2)))
        assertEquals(listOf("New", "noLink", "About noLink", date(800).take(4), "textHalf", "About textHalf"), texts(cell(list, 3)))
        assertEquals(listOf("New", "textOnly", "About textOnly"), texts(cell(list, 4)))

        cell(list, 0).performClick()
        assertEquals("https://www.feed-host.example/wide.html", opened(main))
        cell(list, 1).findViewById<View>(R.id.right_cell_view).performClick()
        assertEquals("https://www.feed-host.example/halfB.html", opened(main))
        cell(list, 4).performClick()
        assertEquals("https://www.feed-host.example/textOnly.html", opened(main))
        cell(list, 3).findViewById<View>(R.id.left_cell_view).performClick()
        // An item with no link opens nothing.
        assertNull(opened(main))

        // Twelve wide items, 0 to 11 days old, so all of them are "New".
        serve(*Array(12) { item(1, "new$it", it) })
        pullToRefresh(list)
        // Left before the response arrives: the request is cancelled, and the return fetches again.
        controller.pause().resume()
        waitUntil { list.adapter?.itemCount == 12 }
        assertEquals(listOf("New", "new11", "About new11"), texts(cell(list, 11)))

        // Selecting the tab that is already selected scrolls the list back to the top, and the
        // idle lets the scroll finish.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        idleFor(2000)
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun aFailedFetchShowsItsMessageAndRetriesWhenTheNetworkIsBack() {
        // With the served feed deleted, every fetch fails until serve writes it again.
        feed.delete()
        val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // Uses the detailed state's name to pick the coarse state, which works for CONNECTED and
        // DISCONNECTED since both enums have them.
        fun connect(state: NetworkInfo.DetailedState) = network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.valueOf(state.name)))
        connect(NetworkInfo.DetailedState.DISCONNECTED)
        val main = openRecommended()
        val list = main.findViewById<RecyclerView>(R.id.recommended_recycler_view)
        fun shows(id: Int) = main.window.decorView.findViewWithText(main.getString(id)) != null
        waitUntil { shows(R.string.web_error_could_not_finish_not_connected) }

        // Back online while the server still fails: the other message; then the feed is there again.
        connect(NetworkInfo.DetailedState.CONNECTED)
        // Each connectivity broadcast makes the screen fetch again. The first retry reaches the
        // server, which still fails, so the generic message replaces the offline one.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { shows(R.string.web_error_could_not_finish) }
        serve(item(5, "back", 1))
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { list.adapter?.itemCount == 1 }
        idleFor(1000)
        // After the successful retry, the error message is gone.
        assertTrue(!shows(R.string.web_error_could_not_finish))
    }
}
