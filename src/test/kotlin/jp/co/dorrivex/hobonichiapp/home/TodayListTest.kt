/*
 * Drives the Today list with TodayScreen and checks three list behaviours. Tag filtering rebuilds
 * the items, and the filter bar clears them again. The Darling column reads more, shares, copies
 * and opens links from touches on its text. Collapsed past-day rows expand on "more". Each test
 * loads the feed, waits until more than ten items are present, and then reads both the adapter's
 * items and the cells that show(...) scrolls into view.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.findViewWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class TodayListTest {
    @Test
    fun tappingATagFiltersByItAndTheFilterButtonClearsIt() {
        val today = TodayScreen()
        today.loaded()
        // toList copies the items, so this snapshot keeps the unfiltered list for comparison after
        // the filter is cleared.
        val all = today.items.toList()
        val filterBar = today.main.findViewById<View>(R.id.filter_toolbar)

        today.tap(today.show(HomeItem.ReadingLarge::class.java), "Books")
        assertEquals(View.VISIBLE, filterBar.visibility)
        assertEquals("Books", today.main.findViewById<TextView>(R.id.filter_button_text_view).text.toString())
        val books = today.items.toList()
        // The Books filter leaves a header, a heading and three half rows between separators, with
        // a closing header.
        assertEquals(listOf("ReadingHeader", "Separator", "ReadingHeading", "ReadingHalf", "ReadingHalf", "ReadingHalf", "Separator", "ReadingHeader"),
            books.map { it.javaClass.simpleName })
        // Each half row holds two stories, so three rows give six titles. The story that was the
        // large card unfiltered is the first half title here.
        val titles = books.filterIsInstance<HomeItem.ReadingHalf>().flatMap { listOf(it.title1, it.title2) }
        assertEquals(listOf("Today's large story", "Half story three", "Small story two", "Yesterday's story one",
            "Story from two days ago", "Small story from three days ago"), titles)
        assertNotNull(today.show(0).findViewWithText("All the book stories"))

        // Tapping the tag in force again changes nothing.
        today.tap(today.show(2), "Books")
        assertEquals(books, today.items)

        // Tapping another tag switches the filter directly. The Food list then starts with a half
        // row and no header.
        today.tap(today.show(4), "Food")
        assertEquals("Food", today.main.findViewById<TextView>(R.id.filter_button_text_view).text.toString())
        assertEquals("ReadingHalf", today.items.first().javaClass.simpleName)

        // Clearing the filter hides the bar and restores a list equal to the unfiltered snapshot.
        today.main.findViewById<View>(R.id.filter_button).performClick()
        assertEquals(View.GONE, filterBar.visibility)
        assertEquals(all, today.items)
    }

    /** Touches the start of the line that the words begin. */
    private fun touch(view: TextView, words: String) {
        val layout = view.layout
        val line = layout.getLineForOffset(view.text.indexOf(words))
        assertEquals(view.text.indexOf(words), layout.getLineStart(line))
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.totalPaddingTop
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.totalPaddingLeft + 1f, y, 0))
    }

    @Test
    fun darlingColumnReadsMoreSharesCopiesAndOpensItsLinks() {
        // Puts a line break before the link, so that "Past columns" starts its own line as
        // touch(...) requires.
        val today = TodayScreen { it.replace("tomorrow. <a", "tomorrow.<br><a") }
        today.loaded()
        today.installApps()
        val cell = today.show(HomeItem.Darling::class.java)
        val text = cell.findViewById<TextView>(R.id.text_view)
        val more = cell.findViewById<Button>(R.id.more_button)
        // The collapsed text shows 10 lines and the expanded text 100; the button label switches
        // between close and read more.
        assertEquals(10, text.maxLines)
        more.performClick(); today.settle()
        assertEquals(100, text.maxLines)
        assertEquals(today.main.getString(R.string.today_close), more.text.toString())
        more.performClick(); today.settle()
        assertEquals(10, text.maxLines)
        assertEquals(today.main.getString(R.string.today_read_more), more.text.toString())

        cell.findViewById<View>(R.id.twitter_button).performClick()
        // The share URL is percent-encoded, so it is decoded before its text parameter is checked.
        val tweet = URLDecoder.decode(today.started()!!, "UTF-8")
        assertTrue(tweet, tweet.startsWith("https://twitter.com/intent/tweet?") && tweet.contains("text=The first snow and the year that is ending."))
        cell.findViewById<View>(R.id.facebook_button).performClick()
        assertTrue(today.started()!!.startsWith("https://www.facebook.com/sharer/sharer.php?u="))
        cell.findViewById<View>(R.id.email_button).performClick()
        // peek reads the mail intent without taking it off the queue, so started() below still
        // returns it.
        val mail = org.robolectric.Shadows.shadowOf(today.main).peekNextStartedActivity()
        assertEquals(today.main.getString(R.string.today_darling_title), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("mailto:mail@dailypaper.example", today.started())

        // A touch on plain text opens nothing; one on a link opens its page.
        val words = text.text.toString()
        touch(text, "A friend sent")
        assertNull(today.started())
        touch(text, "Past columns")
        assertEquals("https://www.daily-site.example/darling_column/index.html", today.started())

        // A long press opens a dialog whose first item copies the whole text. Settling lets the
        // copied-to-clipboard message appear in the window.
        text.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        today.settle()
        val clipboard = today.main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(words, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertNotNull(today.main.window.decorView.findViewWithText(today.main.getString(R.string.message_copied_to_clipboard)))
    }

    @Test
    fun pastDaysShowCollapsedAndMoreExpandsThem() {
        val today = TodayScreen()
        today.loaded()
        today.installApps()
        // Kept to measure how many items expanding adds.
        val count = today.items.size
        val collapsed = today.show(15)
        // Position 15 is the collapsed past-day row, between a header and a separator.
        assertEquals(listOf("Separator", "Header", "ReadingHalf", "Separator"), today.items.subList(13, 17).map { it.javaClass.simpleName })
        assertNotNull(today.show(14).findViewWithText(today.main.getString(R.string.today_show_more_title)))
        assertEquals(View.VISIBLE, collapsed.findViewById<View>(R.id.more_button).visibility)

        // The covered card does not open while collapsed.
        collapsed.findViewById<View>(R.id.content_background1).performClick()
        assertNull(today.started())

        collapsed.findViewById<View>(R.id.more_button).performClick()
        today.settle()
        // "More" adds six items and hides its button.
        assertEquals(count + 6, today.items.size)
        assertEquals(View.GONE, today.show(15).findViewById<View>(R.id.more_button).visibility)
        for ((i, title) in listOf(16 to "Yesterday's small story", 18 to "Another story from two days ago", 21 to "Small story from three days ago"))
            assertNotNull(title, today.show(i).findViewWithText(title))
        // After expanding, the row's second card opens its own article.
        today.show(15).findViewById<View>(R.id.content_background2).performClick()
        assertEquals("https://www.daily-site.example/articles/day1-2.html", today.started())
    }
}
