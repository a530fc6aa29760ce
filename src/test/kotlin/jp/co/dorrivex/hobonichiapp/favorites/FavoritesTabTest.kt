/*
 * Holds the helpers that the favorites and history tests share, and the favorites tab test itself.
 * await turns a Completable into a blocking step that rethrows its error. signInFreshUser creates
 * and signs in a new account, and swipeLeft reaches the list's ItemTouchHelper callback through
 * swipeCallback. The test walks the tab from the signed-out guide through the recent favorites and
 * histories, swipe deletion and taps, to the dialog an unverified account gets.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.Completable
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.account.LoginActivity
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.findViewWithText
import jp.co.dorrivex.hobonichiapp.history.HistoryListActivity
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.tap
import jp.co.dorrivex.hobonichiapp.startSignedOutAfterGuide
import jp.co.dorrivex.hobonichiapp.waitUntil
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Waits on the main looper for the database stand-in's completion. */
internal fun Completable.await() {
    var done = false
    var error: Throwable? = null
    // Both completion and error end the wait. The error is kept and rethrown, so callers such as
    // errorOf receive the DatabaseManagerException.
    subscribe({ done = true }, { error = it; done = true })
    waitUntil { done }
    error?.let { throw it }
}

/** A fresh e-mail account, signed in; verified unless told otherwise. */
internal fun signInFreshUser(verified: Boolean = true) {
    val auth = FirebaseAuth.getInstance()
    auth.reset()
    // The nanoTime suffix makes every call use a new address, and so a new account with no data.
    val email = "u${System.nanoTime()}@example.com"
    auth.createUserWithEmailAndPassword(email, "secret1")
    // Verification is completed and the user reloaded before the wait below checks for it.
    if (verified) {
        auth.currentUser!!.sendEmailVerification()
        auth.completeEmailVerification(email)
        auth.currentUser!!.reload()
    }
    // AccountManager's availability is expected to match verification: true for a verified account
    // and false otherwise, with the user signed in either way.
    waitUntil { AccountManager.isSignedIn && AccountManager.isAvailable == verified }
}

/** The ItemTouchHelper callback attached to a list, as a swipe would reach it. */
internal fun RecyclerView.swipeCallback(): ItemTouchHelper.Callback {
    // An attached ItemTouchHelper registers itself as an item decoration, so it is found among
    // them; single fails unless there is exactly one.
    val helper = (0 until itemDecorationCount).map { getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
    // The callback sits in a private field with no getter, so it is read by reflection.
    return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
}

/** Swipes the row showing the text to the left, if the callback allows it there. */
internal fun RecyclerView.swipeLeft(text: String) {
    val row = findContainingViewHolder(findViewWithText(text)!!)!!
    val callback = swipeCallback()
    // The row's movement flags, masked with a left swipe, are nonzero only when the callback
    // allows that row to be swiped left. Otherwise nothing happens, which is how the header check
    // below keeps its row.
    if (callback.getMovementFlags(this, row) and ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT) != 0) {
        // onSwiped is called directly, as the helper would call it after a finished swipe.
        callback.onSwiped(row, ItemTouchHelper.LEFT)
    }
    waitUntil { true }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class FavoritesTabTest {
    @Before
    fun start() = startSignedOutAfterGuide()

    private fun openFavoritesTab(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 2 holds the favorites fragment found below.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.view.performClick()
        waitUntil { true }
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single()
        return main to fragment.requireView()
    }

    @Test
    fun guideThenRecentBookmarksWithSwipeTapAndListButtons() {
        val (main, root) = openFavoritesTab()
        // Signed out: the guide with sign-up / sign-in.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.guide_view).visibility)
        root.findViewById<View>(R.id.sign_up_button).performClick()
        val signUp = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, signUp.intent.component?.className)
        // Sign-up and sign-in both start the login screen, told apart by request code.
        assertEquals(DorrivexApp.RequestCode.REGISTRATION.rawValue, signUp.requestCode)
        root.findViewById<View>(R.id.sign_in_button).performClick()
        assertEquals(DorrivexApp.RequestCode.SIGN_IN.rawValue, shadowOf(main).nextStartedActivityForResult.requestCode)

        signInFreshUser()
        for (i in 1..7) DatabaseManager.addFavoriteCompletable("https://www.mainsite.example/f$i.html", "Fav $i", null, null).await()
        for (i in 1..6) DatabaseManager.addHistoryCompletable("https://www.mainsite.example/h$i.html", "Hist $i", null).await()
        waitUntil { true }
        assertEquals(View.GONE, root.findViewById<View>(R.id.guide_view).visibility)
        val list = root.findViewById<RecyclerView>(R.id.recycler_view)
        val titles = { type: Int -> (list.adapter as MiscRecyclerAdapter).items.filter { it.type == type }.map { it.title } }
        // Seven favorites and six visits give the five newest of each, newest first, while the
        // badge counts all seven favorites.
        assertEquals(listOf("Fav 7", "Fav 6", "Fav 5", "Fav 4", "Fav 3"), titles(MiscItem.Type.FAVORITES.rawValue))
        assertEquals(listOf("Hist 6", "Hist 5", "Hist 4", "Hist 3", "Hist 2"), titles(MiscItem.Type.HISTORY.rawValue))
        assertEquals("7", root.findViewById<TextView>(R.id.badge_text_view).text.toString())

        // A header is not swipeable; a favorite row is, and goes from the database.
        list.swipeLeft(main.getString(R.string.records_favorites_recents))
        assertNotNull(list.findViewWithText("Fav 7"))
        list.swipeLeft("Fav 7")
        // Swiping deletes from the database, and the recent list refills from it: Fav 2 becomes
        // the fifth newest and appears.
        waitUntil { list.findViewWithText("Fav 7") == null && list.findViewWithText("Fav 2") != null }
        // The badge follows the stored count, now 6.
        assertEquals("6", root.findViewById<TextView>(R.id.badge_text_view).text.toString())
        list.swipeLeft("Hist 6")
        waitUntil { list.findViewWithText("Hist 6") == null && list.findViewWithText("Hist 1") != null }

        // Tapping a row opens its page; the buttons open the full lists.
        list.tap("Hist 5")
        val page = shadowOf(main).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, page.intent.component?.className)
        assertEquals("https://www.mainsite.example/h5.html", page.intent.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL))
        list.tap(main.getString(R.string.records_favorites_title))
        assertEquals(FavoritesListActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
        list.tap(main.getString(R.string.records_histories_title))
        assertEquals(HistoryListActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)

        // An unverified account gets the verification dialog instead of a list.
        signInFreshUser(verified = false)
        // The new account has no favorites, so the old rows leave the tab.
        waitUntil { list.findViewWithText("Fav 6") == null }
        list.tap(main.getString(R.string.records_favorites_title))
        // With the unverified account nothing starts; the favorites row shows the
        // verify_email_dialog fragment instead.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("verify_email_dialog"))
    }
}
