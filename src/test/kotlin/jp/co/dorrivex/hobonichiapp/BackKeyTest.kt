/*
 * Checks the back key order in MainActivity. An open menu closes first, and a web page in the menu
 * tab steps back through its history. A tab at its start returns to Today, and only back on Today
 * finishes the activity. pressBack sends a full down-and-up key pair and lets the main looper run
 * for half a second, so each step's effects are visible before the next assertion.
 */
package jp.co.dorrivex.hobonichiapp

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackKeyTest {

    @Test
    fun backClosesTheMenuThenGoesBackInThePageThenToTodayThenLeaves() {
        val main = startApp().get()
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        val menu = main.findViewById<View>(R.id.menu_view)

        // A tab without a web view goes back to Today.
        tabs.getTabAt(2)!!.view.performClick()
        main.pressBack()
        assertEquals(0, tabs.selectedTabPosition)

        // The menu closes first; then the page in the MISC tab steps back through its history.
        tabs.getTabAt(4)!!.customView!!.performClick()
        settle()
        main.pressBack()
        assertEquals(View.INVISIBLE, menu.visibility)
        // Opening the menu does not make its tab the selected one; Today stays selected.
        assertEquals(0, tabs.selectedTabPosition)
        tabs.getTabAt(4)!!.customView!!.performClick()
        settle()
        val list = main.findViewById<RecyclerView>(R.id.menu_recycler_view)
        val row = (list.adapter as MiscRecyclerAdapter).items.indexOfFirst { it.title == main.getString(R.string.menu_item_contents) }
        // Lets time pass until the RecyclerView has laid out the row, since an unbound position
        // has no view holder to click.
        waitUntil { settle(); list.findViewHolderForAdapterPosition(row) != null }
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        settle()
        assertEquals(4, tabs.selectedTabPosition)
        val page = main.supportFragmentManager.fragments.single { it.isResumed } as WebViewFragment
        val web = page.view!!.findViewById<WebView>(R.id.fragment_web_view)
        // Three entries are pushed, so two backs go from b to a and then to the list page, and the
        // third back leaves the web history.
        shadowOf(web).pushEntryToHistory("https://www.portal.example/sp/contentslist.html")
        shadowOf(web).pushEntryToHistory("https://www.mainsite.example/articles/a.html")
        shadowOf(web).pushEntryToHistory("https://www.mainsite.example/articles/b.html")
        main.pressBack()
        assertEquals("https://www.mainsite.example/articles/a.html", web.url)
        main.pressBack()
        assertEquals("https://www.portal.example/sp/contentslist.html", web.url)
        assertEquals(4, tabs.selectedTabPosition)
        // At the first history entry, back leaves the page for Today instead of finishing.
        main.pressBack()
        assertEquals(0, tabs.selectedTabPosition)
        assertFalse(main.isFinishing)

        main.pressBack()
        assertTrue(main.isFinishing)
    }
}

private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

private fun MainActivity.pressBack() {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    settle()
}
