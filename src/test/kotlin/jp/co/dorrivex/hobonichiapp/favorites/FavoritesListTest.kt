/*
 * Checks the full favorites screen opened from the favorites tab. Five favorites appear newest
 * first, two per row, and a tap opens the page. The edit menu goes through the compose screen and
 * back, and delete needs the confirm dialog. cells reads what each row shows, and menu picks an
 * item from a cell's popup by calling its listener.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.findViewWithText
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
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class FavoritesListTest {
    @Before
    fun start() = startSignedOutAfterGuide()

    /** Each row's (left, right) titles as shown. */
    private fun RecyclerView.cells() = (0 until childCount).map { getChildAt(it) }.map { cell ->
        val right = cell.findViewById<View>(R.id.right_cell_view)
        // Five favorites fill three rows, so the last row's right cell is hidden and its pair
        // reads ("Fav 1", null).
        cell.findViewById<android.widget.TextView>(R.id.title_text_view1).text.toString() to
            (if (right.visibility == View.VISIBLE) cell.findViewById<android.widget.TextView>(R.id.title_text_view2).text.toString() else null)
    }

    private fun RecyclerView.menu(title: String, item: Int) {
        // Two parents up from the title view is the cell half. Its id tells whether the left or
        // the right menu button belongs to it.
        val half = findViewWithText(title)!!.parent.parent as View
        half.findViewById<View>(if (half.id == R.id.left_cell_view) R.id.menu_button1 else R.id.menu_button2).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The listener is called directly with the item found by id, as a tap on that popup entry
        // would call it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        waitUntil { true }
    }

    @Test
    fun gridNewestFirstOpenEditAndDelete() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.view.performClick()
        signInFreshUser()
        for (i in 1..5) DatabaseManager.addFavoriteCompletable("https://www.mainsite.example/f$i.html", "Fav $i", null, "note $i").await()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single().requireView()
        tab.findViewById<RecyclerView>(R.id.recycler_view).tap(main.getString(R.string.records_favorites_title))
        val started = shadowOf(main).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(FavoritesListActivity::class.java, started.intent).setup().get()
        val grid = screen.recyclerView
        // Five favorites at two per row give three row views.
        waitUntil { grid.childCount == 3 }
        assertEquals(listOf("Fav 5" to "Fav 4", "Fav 3" to "Fav 2", "Fav 1" to null), grid.cells())

        // Tapping a cell opens its page.
        grid.tap("Fav 2")
        val page = shadowOf(screen).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, page.intent.component?.className)
        assertEquals("https://www.mainsite.example/f2.html", page.intent.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL))

        // Edit opens the compose screen with the favorite; its change is saved.
        grid.menu("Fav 3", R.id.menu_item_edit)
        val edit = shadowOf(screen).nextStartedActivityForResult
        val compose = Robolectric.buildActivity(FavoritesComposeActivity::class.java, edit.intent).setup().get()
        (compose.window.decorView.findViewWithText("Fav 3") as EditText).setText("Fav 3 renamed")
        (compose.window.decorView.findViewWithText("note 3") as EditText).setText("new note")
        compose.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_done, 0)
        // The title and notes changed, so the result is OK.
        assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)
        // The list screen receives the compose result and saves the change, so the new title shows
        // only after that write.
        shadowOf(screen).receiveResult(edit.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
        waitUntil { grid.findViewWithText("Fav 3 renamed") != null }
        // The non-null assertion fails the test if the new notes are not shown.
        grid.findViewWithText("new note")!!

        // Delete asks first; cancelling keeps the favorite, confirming removes it.
        grid.menu("Fav 4", R.id.menu_item_delete)
        // The confirm dialog is a fragment tagged verify_delete_dialog, and its AlertDialog gives
        // access to the buttons.
        var dialog = (screen.supportFragmentManager.findFragmentByTag("verify_delete_dialog") as FavoritesListActivity.VerifyDeleteDialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { true }
        // Cancelling leaves all five favorites in place, with the earlier edit kept.
        assertEquals(listOf("Fav 5" to "Fav 4", "Fav 3 renamed" to "Fav 2", "Fav 1" to null), grid.cells())
        grid.menu("Fav 4", R.id.menu_item_delete)
        dialog = (screen.supportFragmentManager.findFragmentByTag("verify_delete_dialog") as FavoritesListActivity.VerifyDeleteDialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { grid.childCount == 2 }
        // With Fav 4 gone, the four left shift forward, so "Fav 3 renamed" moves into the first
        // row's right cell.
        assertEquals(listOf("Fav 5" to "Fav 3 renamed", "Fav 2" to "Fav 1"), grid.cells())
    }
}
