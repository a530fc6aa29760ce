/*
 * Walks the About this app screen from the side menu. It checks the detailed version text and that
 * the version row starts nothing. It checks that the libraries row shows getLibrariesWeUse under
 * its title. Finally it checks that clearing the cache empties both the cookie store and the
 * OkHttp disk cache and hides the progress view.
 */
package jp.co.dorrivex.hobonichiapp

import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.misc.MiscAboutAppActivity
import jp.co.dorrivex.hobonichiapp.misc.MiscTextViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings and info > About this app (MiscAboutAppActivity, MiscTextViewActivity). */
@RunWith(RobolectricTestRunner::class)
class AboutAppTest {
    @Test
    fun showsVersionLibrariesAndClearsTheCaches() {
        val main = startApp().get()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)!!.customView!!.performClick()
        main.clickText(main.getString(R.string.menu_item_misc))
        main.clickText(main.getString(R.string.misc_about_app))
        // The About screen is built from the intent MainActivity recorded as started, since
        // Robolectric does not launch it by itself.
        val about = Robolectric.buildActivity(MiscAboutAppActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { true }
        // Matches getVersionName(true) for version name 1.0.0 and code 1.
        assertNotNull(about.window.decorView.findViewWithText("1.0.0 (1)"))

        // The version row is no button.
        about.clickText(about.getString(R.string.misc_version))
        assertNull(shadowOf(about).nextStartedActivity)

        about.clickText(about.getString(R.string.misc_libraries_we_use))
        val libraries = Robolectric.buildActivity(MiscTextViewActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        assertEquals(about.getString(R.string.misc_libraries_we_use), libraries.findViewById<Toolbar>(R.id.misc_toolbar).title)
        assertEquals(DorrivexApp.getLibrariesWeUse(), libraries.findViewById<TextView>(R.id.misc_text_view).text.toString())
        assertTrue(DorrivexApp.getLibrariesWeUse().contains("OkHttp"))

        // Something in each cache: a cookie and the feeds the Today tab fetched over HTTP.
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://www.mainsite.example", "session=1")
        val cache = HttpClientManager.client.cache()!!
        // Waits until the feeds have put at least one URL into the HTTP cache, so that the clear
        // has something to remove.
        waitUntil { cache.urls().hasNext() }
        about.clickText(about.getString(R.string.misc_clear_cache))
        waitUntil { !cookies.hasCookies() }
        // Checked only after the cookie wait: by the time the cookies are gone, the HTTP cache is
        // expected to be empty and the progress view hidden.
        assertFalse(cache.urls().hasNext())
        assertEquals(View.GONE, about.findViewById<View>(R.id.progress).visibility)
    }
}
