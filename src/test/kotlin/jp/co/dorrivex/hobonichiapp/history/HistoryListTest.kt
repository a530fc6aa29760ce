/*
 * Checks the history list screen. Only visits from the last thirty days show, newest first, a tap
 * opens the page, and a left swipe deletes a row but not a section separator. The old visit is
 * written straight into the Realtime Database under the user's history path, with a timestamp 31
 * days back.
 */
package jp.co.dorrivex.hobonichiapp.history

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.favorites.FavoritesFragment
import jp.co.dorrivex.hobonichiapp.favorites.await
import jp.co.dorrivex.hobonichiapp.favorites.signInFreshUser
import jp.co.dorrivex.hobonichiapp.favorites.swipeCallback
import jp.co.dorrivex.hobonichiapp.favorites.swipeLeft
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.tap
import jp.co.dorrivex.hobonichiapp.startSignedOutAfterGuide
import jp.co.dorrivex.hobonichiapp.waitUntil
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class HistoryListTest {
    @Before
    fun start() = startSignedOutAfterGuide()

    /** The titles of the history rows, top to bottom as shown. */
    private fun RecyclerView.shownTitles() = (0 until childCount).map { getChildAt(it) }.sortedBy { it.top }
        .mapNotNull { it.findViewById<TextView>(R.id.title_text_view)?.text?.toString() }

    @Test
    fun lastThirtyDaysNewestFirstOpenAndSwipeDelete() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.view.performClick()
        signInFreshUser()
        // A visit from 31 days ago, as the database holds it, then three of today.
        val old = System.currentTimeMillis() - 31L * 24 * 3600 * 1000
        val oldVisit = mapOf("url" to "https://www.mainsite.example/old.html", "title" to "Old", "timestamp" to old)
        var written = false
        // The completion listener sets written, so the wait ends only once the database has taken
        // the write.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf("user-histories/${AccountManager.userId}/-old" to oldVisit)) { _, _ -> written = true }
        waitUntil { written }
        for (i in 1..3) DatabaseManager.addHistoryCompletable("https://www.mainsite.example/h$i.html", "Hist $i", null).await()

        val tab = main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single().requireView()
        tab.findViewById<RecyclerView>(R.id.recycler_view).tap(main.getString(R.string.records_histories_title))
        val started = shadowOf(main).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(HistoryListActivity::class.java, started.intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.misc_recycler_view)
        // Three titles, not four: the 31-day-old visit is left out, and views without a title view
        // are skipped.
        waitUntil { list.shownTitles().size == 3 }
        assertEquals(listOf("Hist 3", "Hist 2", "Hist 1"), list.shownTitles())

        // Tapping a row starts the web screen with that row's URL in the extra.
        list.tap("Hist 2")
        val page = shadowOf(screen).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, page.intent.component?.className)
        assertEquals("https://www.mainsite.example/h2.html", page.intent.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL))

        // A swiped separator deletes nothing; a swiped row goes.
        val separator = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
            .first { it is HistoryListRecyclerAdapter.BookmarkViewHolderSectionSeparatorCell }
        // Direction 4 is ItemTouchHelper.LEFT. onSwiped is called on the separator directly,
        // without the flag check that swipeLeft makes, so only the callback's own handling of
        // separators decides the outcome.
        list.swipeCallback().onSwiped(separator, 4)
        waitUntil { true }
        // The separator swipe removed no row.
        assertEquals(listOf("Hist 3", "Hist 2", "Hist 1"), list.shownTitles())
        list.swipeLeft("Hist 2")
        // The deleted visit leaves the list once the removal is stored.
        waitUntil { list.shownTitles() == listOf("Hist 3", "Hist 1") }
    }
}
