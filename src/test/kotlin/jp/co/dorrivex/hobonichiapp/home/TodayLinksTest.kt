/*
 * Checks, through TodayScreen on the test content, where each tap on the Today tab leads: the
 * toolbar popup's search field and store buttons, the toolbar search item, and every kind of list
 * cell. Each action is followed by TodayScreen.started(), which takes the next started intent off
 * the queue and renders it as its data string, as "web:" plus the URL for the in-app web page, or
 * as "mailto:" plus the recipients, so a null result means nothing was started since the last
 * check.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import jp.co.dorrivex.hobonichiapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TodayLinksTest {
    /**
     * Runs the toolbar menu item as if the user chose it, then lets the main looper run 200 ms of
     * simulated time so the popup or page it opens is in place before the caller looks.
     */
    private fun TodayScreen.toolbar(item: Int) {
        fragment.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        settle(200)
    }

    /** Opens the popup menu and gives its cell at the position. */
    private fun TodayScreen.popupCell(position: Int): View {
        // A null popupMenu means the popup is closed (a search dismisses it and clears the field),
        // so it is reopened here before its list is read.
        if (fragment.popupMenu == null) toolbar(R.id.menu_item_popup)
        val list = fragment.popupMenu!!.contentView.findViewById<RecyclerView>(R.id.recycler_view)
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, and the
        // !! then fails the test at this line.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Fixes the simulated screen at 400 by 700 dp for this test.
     */
    @Test
    @Config(qualifiers = "w400dp-h700dp")
    fun popupMenuSearchesAndOpensTheStoresAndTheToolbarSearchOpensTheSearchPage() {
        val today = TodayScreen()
        today.loaded()
        // Registers a browser and a mail app, so outside links have an activity to go to.
        today.installApps()

        // Searching with an empty field does nothing and leaves the menu open.
        val search = today.popupCell(1)
        // The EditText has no id of its own; it is taken as the first child of its container.
        val field = search.findViewById<FrameLayout>(R.id.search_edit_text_container).getChildAt(0) as EditText
        search.findViewById<View>(R.id.search_icon_image_view).performClick()
        assertNull(today.started())
        assertTrue(today.fragment.popupMenu!!.isShowing)

        // The expected URL shows the query trimmed and its inner space encoded: "  winter diary "
        // becomes q=winter%20diary.
        field.setText("  winter diary ")
        search.findViewById<View>(R.id.search_icon_image_view).performClick()
        assertEquals("https://www.daily-site.example/search/?q=winter%20diary", today.started())
        assertNull(today.fragment.popupMenu)
        // The earlier field belongs to the dismissed popup, so the reopened popup's cell is looked
        // up afresh.
        val field2 = today.popupCell(1).findViewById<FrameLayout>(R.id.search_edit_text_container).getChildAt(0) as EditText
        field2.setText("notebook")
        // The keyboard's search action must lead to the same search URL as the icon.
        field2.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://www.daily-site.example/search/?q=notebook", today.started())

        // Both buttons of cell 0 open the in-app web page, hence the "web:" prefix; cells 2 and 3
        // below open outside pages.
        today.popupCell(0).findViewById<View>(R.id.action_button).performClick()
        assertEquals("web:https://www.mainsite.example/store/", today.started())
        today.popupCell(0).findViewById<View>(R.id.reload_button).performClick()
        assertEquals("web:https://www.mainsite.example/store/techo/", today.started())
        today.tap(today.popupCell(2), today.main.getString(R.string.today_contents_list))
        assertEquals("https://www.daily-site.example/sp/contentslist.html", today.started())
        today.tap(today.popupCell(3), today.main.getString(R.string.today_store))
        assertEquals("https://www.daily-site.example/store/", today.started())

        val toolbar = today.fragment.view!!.findViewById<Toolbar>(R.id.toolbar)
        // The search item must be visible; it opens the search page with no query.
        assertTrue(toolbar.menu.findItem(R.id.menu_item_search).isVisible)
        today.toolbar(R.id.menu_item_search)
        assertEquals("https://www.daily-site.example/search/", today.started())
    }

    @Test
    fun everyCellKindOpensItsPageOrApp() {
        val today = TodayScreen()
        today.loaded()
        today.installApps()
        // Clicks the view, lets 100 ms pass, then compares the next started intent; an expected
        // null means the click starts nothing.
        fun opens(url: String?, view: View) {
            view.performClick()
            today.settle(100)
            assertEquals(url, today.started())
        }
        // show(type, nth) scrolls to the nth item of that class, counting from 0, so
        // (ReadingHeading, 1) is the second heading.
        opens("web:https://www.mainsite.example/articles/today-1.html", today.show(HomeItem.ReadingLarge::class.java))
        opens(null, today.show(HomeItem.Separator::class.java))
        opens("https://www.daily-site.example/articles/banner-winter.html", today.show(HomeItem.Banner::class.java))
        opens("https://www.daily-site.example/articles/headline-2.html", today.show(HomeItem.ReadingHeading::class.java, 1))
        val half = today.show(HomeItem.ReadingHalf::class.java)
        // A half cell holds two cards, and each card's background opens its own article.
        opens("https://www.daily-site.example/articles/today-2.html", half.findViewById(R.id.content_background1))
        opens("https://www.daily-site.example/articles/today-3.html", half.findViewById(R.id.content_background2))
        opens("https://www.daily-site.example/articles/today-4.html", today.show(HomeItem.ReadingSmall::class.java))
        opens("https://www.daily-site.example/articles/event-2.html", today.show(HomeItem.Link::class.java).findViewById(R.id.image_view2))
        opens("https://www.daily-site.example/store/pen.html", today.show(HomeItem.Store::class.java, 1))
        opens("https://www.daily-site.example/live/dokonoko.html", today.show(HomeItem.Live::class.java))
        opens("https://www.daily-site.example/live/seisakuchu.html", today.show(HomeItem.Live::class.java, 1))
        opens("https://www.daily-site.example/articles/koneta-3.html", today.show(HomeItem.Koneta::class.java).findViewById(R.id.image_view3))
        opens("https://www.daily-site.example/articles/regular-2.html", today.show(HomeItem.Regular::class.java).findViewById(R.id.image_view2))
        opens("https://www.daily-site.example/links/1.html", today.show(HomeItem.Link::class.java, 1).findViewById(R.id.image_view1))
        val follow = today.show(HomeItem.FollowMe::class.java)
        opens("https://twitter.com/dailypaper", follow.findViewById(R.id.twitter_button))
        opens("https://line.me/R/ti/p/%40dailypaper", follow.findViewById(R.id.line_button))
        // The mail button of FollowMe opens a web page, not a mailto address.
        opens("http://www.dailypaper.example/mailmagazine/index.html", follow.findViewById(R.id.email_button))
        opens("https://www.daily-site.example/help/", today.show(HomeItem.Footer::class.java, 1))
        // The third footer leads to a mail address, rendered by started() as "mailto:" plus the
        // address.
        opens("mailto:contact@daily-site.example", today.show(HomeItem.Footer::class.java, 2))
        opens("https://www.corp-site.example", today.show(HomeItem.FooterSmall::class.java, 2))
    }
}
