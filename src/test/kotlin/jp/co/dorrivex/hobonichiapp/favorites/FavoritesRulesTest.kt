/*
 * Checks DatabaseManager's rules through its calls, and what the compose screen returns when
 * updating an existing favorite. first takes one emitted list from an observable. errorOf runs a
 * call and returns the type of the DatabaseManagerException it throws, or null when the call
 * completes; any other exception still fails the test.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import io.reactivex.Observable
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager.DatabaseManagerException
import jp.co.dorrivex.hobonichiapp.findViewWithText
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.startSignedOutAfterGuide
import jp.co.dorrivex.hobonichiapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class FavoritesRulesTest {
    @Before
    fun start() = startSignedOutAfterGuide()

    /**
     * Waits until any list is emitted, then disposes so later emissions leave the result alone.
     */
    private fun Observable<List<BookmarkItem>>.first(): List<BookmarkItem> {
        var list: List<BookmarkItem>? = null
        val d = subscribe { list = it }
        waitUntil { list != null }
        d.dispose()
        return list!!
    }

    private fun errorOf(run: () -> Unit) = try { run(); null } catch (e: DatabaseManagerException) { e.type }

    @Test
    fun databaseRulesAndErrors() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Signed out, every call fails without touching the tree.
        assertEquals(DatabaseManager.Error.ACCOUNT_NOT_AVAILABLE,
            errorOf { DatabaseManager.addFavoriteCompletable("https://www.mainsite.example/a.html", "A", null, null).await() })

        signInFreshUser()
        val a = "https://www.mainsite.example/a.html"
        // A URL on a different host cannot be added to favorites.
        assertFalse(DatabaseManager.canAddToFavorites("https://www.elsewhere.example/a.html"))
        // A page visited again keeps one history entry, the newest; an outside page none.
        DatabaseManager.addHistoryCompletable(a, "A first", null).await()
        DatabaseManager.addHistoryCompletable("https://www.mainsite.example/b.html", "B", null).await()
        DatabaseManager.addHistoryCompletable(a, "A again", null).await()
        DatabaseManager.addHistoryCompletable("https://www.elsewhere.example/c.html", "C", null).await()
        // Of four visits only two remain. The second visit to a replaced the first, and the
        // outside page was not stored; B is listed before the later visit to a.
        assertEquals(listOf("B", "A again"), DatabaseManager.historiesObservable(null).first().map { it.title })

        // Update without notes drops them; removing what is not there is a parameter error.
        DatabaseManager.addFavoriteCompletable(a, "A", "img", "note").await()
        // Updating with null notes clears them, while the icon given at the add is kept.
        DatabaseManager.updateFavoriteCompletable(a, "A2", null).await()
        val fav = DatabaseManager.favoritesObservable(null).first().single()
        assertEquals(listOf("A2", null, "img"), listOf(fav.title, fav.notes, fav.icon))
        DatabaseManager.removeFavoriteCompletable(a).await()
        // Removing a favorite already removed, or a history entry never added, fails with
        // PARAM_ERROR instead of completing.
        assertEquals(DatabaseManager.Error.PARAM_ERROR, errorOf { DatabaseManager.removeFavoriteCompletable(a).await() })
        assertEquals(DatabaseManager.Error.PARAM_ERROR, errorOf { DatabaseManager.removeHistoryCompletable("https://www.mainsite.example/z.html").await() })
    }

    @Test
    fun composeResultOnlyCarriesChanges() {
        val context = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An existing favorite titled T with notes N, as the compose fields show.
        val item = BookmarkItem("T", "https://www.mainsite.example/t.html", null, "N")
        // Builds a new compose screen for the update on each call, so each case starts unchanged.
        val open = { Robolectric.buildActivity(FavoritesComposeActivity::class.java,
            FavoritesComposeActivity.intentForUpdatingBookmark(context, item)).setup().get() }
        val done = { a: FavoritesComposeActivity -> a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_done, 0) }

        // Unchanged: cancelled, so the list writes nothing.
        var compose = open()
        // When updating, the done item carries the update label.
        assertEquals(context.getString(R.string.favorites_compose_button_update),
            compose.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_done).title.toString())
        done(compose)
        // Pressing done with nothing changed cancels, so the caller has nothing to write.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(compose).resultCode)

        // Notes emptied: saved, and the result carries no notes.
        compose = open()
        (compose.window.decorView.findViewWithText("N") as EditText).setText("")
        done(compose)
        assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)
        assertEquals("T", shadowOf(compose).resultIntent.getStringExtra(FavoritesComposeActivity.BOOKMARK_EXTRA_TITLE))
        // Clearing the notes counts as a change. The result is OK, keeps the title, and carries no
        // notes extra at all.
        assertNull(shadowOf(compose).resultIntent.getStringExtra(FavoritesComposeActivity.BOOKMARK_EXTRA_NOTES))
    }
}
