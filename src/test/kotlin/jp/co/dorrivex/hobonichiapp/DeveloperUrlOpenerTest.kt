/*
 * Drives the developer URL opener twice, each round opening the dialog from a row whose target is
 * dev:url. Each round checks that the field starts with the stored URL and that the open button is
 * enabled only when the field is not empty. It then opens a typed URL and expects the dialog
 * closed, the URL stored, and a WebViewActivity started with it. The second round starts with the
 * first round's typed URL, which shows the value is remembered.
 */
package jp.co.dorrivex.hobonichiapp

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.misc.MiscFragment
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The "dev:" row of Settings and info: DeveloperUtility's URL opener. */
@RunWith(RobolectricTestRunner::class)
class DeveloperUrlOpenerTest {
    @Test
    fun opensTheTypedUrlAndRemembersIt() {
        startSignedOutAfterGuide()
        // Stored before MainActivity is built, so the first dialog opens with this URL in its
        // field.
        Preference.developerUrlOpenerUrl = "https://www.mainsite.example/first.html"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.customView!!.performClick()
        main.clickText(main.getString(R.string.menu_item_misc))
        // No row of the list carries "dev:"; the developer adds one.
        val misc = main.supportFragmentManager.fragments.first { it is MiscFragment }
        val adapter = misc.requireView().findViewById<RecyclerView>(R.id.misc_recycler_view).adapter as MiscRecyclerAdapter
        // Prepends a text row titled URL opener carrying dev:url, then asks the list to rebind so
        // that clickText can find it.
        adapter.items = listOf(MiscItem(MiscItem.Type.TEXT.rawValue, "URL opener", null, "dev:url")) + adapter.items
        adapter.notifyDataSetChanged()
        waitUntil { true }

        for (typed in listOf("https://www.secondsite.example/a.html", "https://www.thirdsite.example/b.html")) {
            val seed = Preference.developerUrlOpenerUrl
            main.clickText("URL opener")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val field = dialog.findViewById<EditText>(R.id.url_edit_text)!!
            val open = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            assertEquals(seed, field.text.toString())
            assertTrue(open.isEnabled)

            // An empty field disables the open button; any text enables it again.
            field.setText("")
            assertFalse(open.isEnabled)
            field.setText(typed)
            assertTrue(open.isEnabled)
            open.performClick()
            waitUntil { true }
            assertFalse(dialog.isShowing)
            assertEquals(typed, Preference.developerUrlOpenerUrl)
            // Reading the started intent takes it off Robolectric's record, which leaves the
            // record clear for the next round.
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, opened.component?.className)
            assertEquals(typed, opened.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL))
        }
    }
}
