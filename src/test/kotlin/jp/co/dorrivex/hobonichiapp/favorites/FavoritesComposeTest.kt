/*
 * Drives adding a favorite from a web page. A history row in the favorites tab opens the web
 * screen, its favorite menu opens the compose screen, and the compose result goes back to the web
 * screen, which stores the favorite. save fills the fields that editTexts finds and returns the
 * validation message, while favorites reads the stored list once.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.findViewWithText
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.tap
import jp.co.dorrivex.hobonichiapp.startSignedOutAfterGuide
import jp.co.dorrivex.hobonichiapp.waitUntil
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class FavoritesComposeTest {
    @Before
    fun start() = startSignedOutAfterGuide()

    /** Saves with the given title and notes; returns the message shown, or null when it closed. */
    private fun FavoritesComposeActivity.save(title: String, notes: String): String? {
        // Clearing the recorded dialogs makes getLatestDialog below return only a dialog from this
        // save, never one left from an earlier call.
        ShadowDialog.reset()
        // Index 0 is the title and 1 the notes, in the order of the depth-first walk in editTexts.
        editTexts()[0].setText(title)
        editTexts()[1].setText(notes)
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_done, 0)
        waitUntil { true }
        // A save that passes validation finishes the screen, so a finishing screen means success
        // and null. Otherwise the cast below needs a dialog to have been shown.
        if (isFinishing) return null
        return (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(android.R.id.message).text.toString()
    }

    /**
     * Recurses through every ViewGroup under the list, so it finds only the fields in rows that
     * are laid out.
     */
    private fun FavoritesComposeActivity.editTexts(): List<EditText> {
        val out = mutableListOf<EditText>()
        fun walk(v: android.view.View) {
            if (v is EditText) out.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(findViewById(R.id.recycler_view))
        return out
    }

    /**
     * Waits for any emitted list, then disposes, so later emissions cannot change the returned
     * list.
     */
    private fun favorites(): List<BookmarkItem> {
        var list: List<BookmarkItem>? = null
        val d = DatabaseManager.favoritesObservable(null).subscribe { list = it }
        waitUntil { list != null }
        d.dispose()
        return list!!
    }

    @Test
    fun addFromAWebPageChecksTitleAndNotes() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.view.performClick()
        signInFreshUser()
        // An existing favorite makes the new one the second, which the wait for size 2 and last()
        // rely on.
        DatabaseManager.addFavoriteCompletable("https://www.mainsite.example/old.html", "Old", null, null).await()
        DatabaseManager.addHistoryCompletable("https://www.mainsite.example/page.html", "Page", null).await()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single().requireView()
        tab.findViewById<RecyclerView>(R.id.recycler_view).tap("Page")
        val open = shadowOf(main).nextStartedActivityForResult
        // Only create runs first, so the page-load callbacks fire before start, postCreate and
        // resume.
        val opening = Robolectric.buildActivity(WebViewActivity::class.java, open.intent).create()
        // The page loads; its open-graph tags come back from the script the app runs.
        val webView = opening.get().findViewById<WebView>(R.id.fragment_web_view)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        val web = opening.start().postCreate(null).resume().visible().get()
        waitUntil { true }
        // The string holds a JSON array. Its first entry becomes the prefilled title and its
        // fourth the icon checked at the end.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(
            "\"[\\\"Page title\\\",\\\"\\\",\\\"\\\",\\\"https://img.mainsite.example/p.png\\\"]\"")
        waitUntil { true }

        web.findViewById<Toolbar>(R.id.fragment_web_view_toolbar).menu.performIdentifierAction(R.id.menu_item_favorite, 0)
        waitUntil { true }
        val add = shadowOf(web).nextStartedActivityForResult
        val compose = Robolectric.buildActivity(FavoritesComposeActivity::class.java, add.intent).setup().get()
        assertEquals("Page title", compose.editTexts()[0].text.toString())

        // Titles must be 1 to 100 characters, so the empty title and the 101-character title both
        // get this message.
        val titleMessage = compose.getString(R.string.validation_message_format_range,
            compose.getString(R.string.validation_item_favorites_title), 1, 100)
        assertEquals(titleMessage, compose.save("", "fine"))
        assertEquals(titleMessage, compose.save("x".repeat(101), "fine"))
        // A 100-character title passes, so the 201-character notes get the limit message for 200.
        assertEquals(compose.getString(R.string.validation_message_format_limit,
            compose.getString(R.string.validation_item_favorites_notes), 200), compose.save("t".repeat(100), "n".repeat(201)))
        assertEquals(null, compose.save("My page", "n".repeat(200)))
        assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)
        // The web screen receives the compose result and stores the favorite itself, hence the
        // wait for a second entry.
        shadowOf(web).receiveResult(add.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
        waitUntil { favorites().size == 2 }
        val added = favorites().last()
        assertEquals(listOf("https://www.mainsite.example/page.html", "My page", "n".repeat(200), "https://img.mainsite.example/p.png"),
            listOf(added.url, added.title, added.notes, added.icon))
        assertTrue(tab.findViewById<RecyclerView>(R.id.recycler_view).findViewWithText("My page") != null)
    }
}
