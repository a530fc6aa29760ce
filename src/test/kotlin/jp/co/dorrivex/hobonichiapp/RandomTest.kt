/*
 * Tests the random tab, a paged 3 x 5 grid of images fed from a JSON list that setUp writes to the
 * test server. openRandom selects tab 3 and waits until the content view holds at least three
 * children; child 1 is read as the page on screen. gesture dispatches synthetic touch streams, for
 * both taps and vertical swipes. tapPage taps each of the 15 cells in order and records which
 * link, if any, was opened. The tests cover swiping up and down between pages, a short swipe
 * springing back, a reshuffle after leaving the tab, the guide shown once, and a feed shorter than
 * one page.
 */
package jp.co.dorrivex.hobonichiapp

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RandomTest {
    /**
     * 31 links, which is more than two pages of 15.
     */
    private val links = (1..31).map { "https://www.sample-site.example/r$it.html" }

    @Before
    fun setUp() {
        // The image colour cycles by index: item 0 is red, item 4 (4 % 3 = 1) is blue, item 8 is
        // green.
        TestServer.file("hoboapp/data/random.json").writeText(links.mapIndexed { i, link ->
            """{"image_url":"https://www.daily-site.example/hoboapp/images/${listOf("red", "blue", "green")[i % 3]}.png","link":"$link"}"""
        }.joinToString(",", "[", "]"))
        Preference.applicationGuideOnceLaunched = true
        Preference.favoritesGuideOnceLaunched = true
        Preference.randomGuideOnceLaunched = false
        Preference.setFeatured(null, null, null, null, null, null, null, null, null, null)
    }

    /**
     * Advances the main looper's clock, so posted delays and animations run.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openRandom(): Pair<MainActivity, FrameLayout> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.select()
        waitUntil { (main.findViewById<ViewGroup>(R.id.random_content_view)?.childCount ?: 0) >= 3 }
        idleFor(100)
        return main to main.findViewById(R.id.random_content_view)
    }

    /** A finger from fromY to toY at x, in steps of 50 ms; no steps is a tap. */
    private fun gesture(view: View, x: Float, fromY: Float, toY: Float, steps: Int = 10) {
        val t = SystemClock.uptimeMillis()
        // All events share the down time t and are 50 ms apart. With 10 steps, the moves run from
        // 50 to 500 ms and the up comes at 550 ms. With 0 steps, the loop is empty and a down and
        // an up at the same point make a tap.
        fun send(i: Int, action: Int, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, action, x, y, 0))
        send(0, MotionEvent.ACTION_DOWN, fromY)
        for (i in 1..steps) send(i, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / steps)
        send(steps + 1, MotionEvent.ACTION_UP, toY)
        // Lets the page animation finish before the caller reads the screen.
        idleFor(1000)
    }

    /** The links the cells of the page on screen open, tapped row by row on a 3 x 5 grid. */
    private fun tapPage(main: Activity, content: View): List<String?> {
        val w = content.width / 3f
        val h = content.height / 5f
        return (0 until 15).map {
            // Cell it sits at column it % 3 and row it / 3. For example, it = 7 taps the centre at
            // x = 1.5w, y = 2.5h.
            gesture(content, w * (it % 3) + w / 2, h * (it / 3) + h / 2, h * (it / 3) + h / 2, 0)
            // Reading the next started activity also removes it, so a tap that opened nothing
            // gives null.
            shadowOf(main).nextStartedActivityForResult?.intent?.getStringExtra("web_view_extra_url")
        }
    }

    @Test
    fun randomGridPagesOpensShufflesAndShowsTheGuideOnce() {
        val (main, content) = openRandom()
        val guide = main.getString(R.string.random_guide)
        assertNotNull(main.window.decorView.findViewWithText(guide))
        // The first tap on the gesture view dismisses the guide, and the stored flag keeps it from
        // showing again.
        gesture(main.findViewById(R.id.random_gesture_view), 10f, 10f, 10f, 0)
        assertNull(main.window.decorView.findViewWithText(guide))
        assertTrue(Preference.randomGuideOnceLaunched)

        // 15 cells at 3 x-positions and 5 y-positions, each an image from the server opening its own link.
        val cells = (content.getChildAt(1) as ViewGroup).let { page -> (0 until page.childCount).map { page.getChildAt(it) } }
        // 15 cells with 3 distinct x values and 5 distinct y values form the 3 x 5 grid.
        assertEquals(listOf(15, 3, 5), listOf(cells.size, cells.map { it.x }.toSet().size, cells.map { it.y }.toSet().size))
        assertTrue(cells.all { (it as android.widget.ImageView).drawable.javaClass.simpleName == "PicassoDrawable" })
        val page1 = tapPage(main, content)
        assertEquals(15, page1.toSet().size)
        assertTrue(links.containsAll(page1))

        // Up a page, a swipe too short springs back, down a page.
        gesture(content, 100f, content.height * 0.9f, content.height * 0.1f)
        val page2 = tapPage(main, content)
        assertEquals(15, page2.toSet().size)
        assertTrue(page2.none { it in page1 })
        // A drag of 5% of the height springs back, so the same 15 links are still on screen.
        gesture(content, 100f, content.height * 0.5f, content.height * 0.45f)
        assertEquals(page2, tapPage(main, content))
        gesture(content, 100f, content.height * 0.1f, content.height * 0.9f)
        assertEquals(page1, tapPage(main, content))

        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(0)!!.select()
        tabs.getTabAt(3)!!.select()
        // Leaving tab 3 and coming back reshuffles the grid.
        assertNotEquals(page1, tapPage(main, content))

        val (next, nextContent) = openRandom()
        // A new activity holds exactly three children, and the stored flag keeps the guide hidden.
        assertEquals(3, nextContent.childCount)
        assertNull(next.window.decorView.findViewWithText(guide))
    }

    @Test
    fun fewerItemsThanOnePageFillThePageFromItsStart() {
        TestServer.file("hoboapp/data/random.json").writeText(links.take(4).joinToString(",", "[", "]") {
            """{"image_url":"https://www.daily-site.example/hoboapp/images/red.png","link":"$it"}"""
        })
        Preference.randomGuideOnceLaunched = true
        val (main, content) = openRandom()
        val page = tapPage(main, content)
        // With only 4 items, those 4 links fill cells of the page and the other 11 open nothing.
        assertEquals(links.take(4).toSet(), page.filterNotNull().toSet())
        assertEquals(11, page.count { it == null })
    }
}
