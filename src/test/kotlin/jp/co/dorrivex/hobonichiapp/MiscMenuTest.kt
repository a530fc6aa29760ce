/*
 * Opens Settings and info from the side menu and clicks its rows. Each page row must start
 * WebViewActivity with its own URL, and a section header starts nothing. The inquiry row must
 * start a mail compose intent with address, subject and a body ending in app details. The about
 * row must start MiscAboutAppActivity.
 */
package jp.co.dorrivex.hobonichiapp

import android.content.Intent
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.misc.MiscAboutAppActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Side menu > Settings and info (MiscFragment). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MiscMenuTest {
    @Test
    fun rowsOpenPagesTheInquiryMailAndAbout() {
        // The h2000dp qualifier on the class makes the screen 2000dp tall, so rows low in the list
        // are laid out and can be clicked by their text.
        val main = startApp().get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.customView!!.performClick()
        main.clickText(main.getString(R.string.menu_item_misc))

        val pages = mapOf(
            R.string.misc_faq to "https://www.diary-maker.example/pl/app_faq/index.html",
            R.string.misc_legal_descriptions to "https://www.diary-maker.example/store/conditions_of_use.html",
            R.string.misc_privacy_statement to "https://www.diary-maker.example/app/privacy/index.html",
            R.string.misc_terms to "https://www.diary-maker.example/app/terms/index.html",
            R.string.misc_security_policy to "https://www.diary-maker.example/policy/security.html",
            R.string.misc_about_paper to "https://www.diary-maker.example/help/",
            R.string.misc_about_company to "https://www.diary-company.example")
        for ((title, url) in pages) {
            main.clickText(main.getString(title))
            // Reading nextStartedActivity takes the intent off Robolectric's record, so each loop
            // round sees only the activity its own click started.
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, opened.component?.className)
            assertEquals(url, opened.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL))
        }

        // A section header is no row to open.
        main.clickText(main.getString(R.string.misc_escape_clause_title))
        assertNull(shadowOf(main).nextStartedActivity)

        main.clickText(main.getString(R.string.misc_inquiries))
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // A bare mailto: data with the address in EXTRA_EMAIL leaves the choice to apps that
        // handle mail.
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("inquiry@diary-maker.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(main.getString(R.string.support_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // With no user signed in, the body ends with the detailed version, an empty user ID and
        // the guest status, each on its own line ended by a newline.
        assertTrue(body.endsWith("App version: 1.0.0 (1)\nUser ID: \nAccount: " + main.getString(R.string.misc_account_status_guest) + "\n"))

        main.clickText(main.getString(R.string.misc_about_app))
        assertEquals(MiscAboutAppActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
