/*
 * Tests WebViewActivity, opened either from the first Recommended item or directly through
 * WebViewActivity.intent. Robolectric's WebView loads nothing, so the tests call its
 * WebViewClient, toolbar and listeners themselves. finishLoading replays one page load: the
 * history entry, start, finish and the answer of the OG-tag script. Other helpers tap toolbar
 * items, wait for and press dialogs, pull to refresh, and read a Firebase Database path once. The
 * cases cover sharing, history, reload, long press, routing of links by scheme and host, reloading
 * after the network comes back, and favorites across account states.
 */
package jp.co.dorrivex.hobonichiapp

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.account.LoginActivity
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.favorites.FavoritesComposeActivity
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Title of the first item in the served Recommended feed; FIRST_URL is the page it opens.
 */
private const val FIRST_TITLE = "Image then text, recent"
private const val FIRST_URL = "https://www.feed-host.example/articles/recommend-1.html"
/**
 * On the same host as home.html, so links to it stay in the page; FIRST_URL's host, by contrast,
 * shows no favorite item.
 */
private const val ARTICLE_A = "https://www.mainsite.example/articles/a.html"
private const val ARTICLE_B = "https://www.secondsite.example/articles/b.html"
private const val ARTICLE_C = "https://www.thirdsite.example/articles/c.html"

@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    @Test
    fun aPageFromTheAppLoadsAndItsToolbarPullAndLongPressWork() {
        val main = startApp().get()
        val page = openRecommendedPage(main)
        val web = page.findViewById<WebView>(R.id.fragment_web_view)
        val toolbar = page.findViewById<Toolbar>(R.id.fragment_web_view_toolbar)
        assertEquals(FIRST_URL, shadowOf(web).lastLoadedUrl)
        // The OG url is relative; sharing resolves it against the page, giving FIRST_URL?ref=og
        // after the OG title and a newline.
        web.finishLoading(FIRST_URL, "First page", "/articles/recommend-1.html?ref=og")
        toolbar.tap(R.id.menu_item_action)
        // The share goes through a chooser, so the real share intent is its EXTRA_INTENT.
        val share = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("First page\n$FIRST_URL?ref=og", share.getStringExtra(Intent.EXTRA_TEXT))

        // An in-site link stays in the page; back and forward walk its history.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, ARTICLE_A))
        web.finishLoading(ARTICLE_A, "Article A", "")
        toolbar.tap(R.id.menu_item_back)
        assertEquals(FIRST_URL, web.url)
        // newEntry is false because back only moves within the history that already exists.
        web.finishLoading(FIRST_URL, "First page", "", newEntry = false)
        toolbar.tap(R.id.menu_item_forward)
        assertEquals(ARTICLE_A, web.url)
        web.finishLoading(ARTICLE_A, "Article A", "", newEntry = false)

        // The reload item reloads when idle and stops while loading; pulling down reloads.
        toolbar.tap(R.id.menu_item_reload)
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A start with no finish puts the page into loading, so the next tap on the reload item
        // stops the load and the count stays at 1.
        shadowOf(web).webViewClient.onPageStarted(web, ARTICLE_A, null)
        toolbar.tap(R.id.menu_item_reload)
        assertEquals(1, shadowOf(web).reloadInvocations)
        web.finishLoading(ARTICLE_A, "Article A", "", newEntry = false)
        page.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).pull()
        assertEquals(2, shadowOf(web).reloadInvocations)

        // A long press (the WebView hands it to its listener): text offers nothing, an image save and share.
        val longPress = shadowOf(web).onLongClickListener
        // An unknown hit type makes the listener return false and show no dialog.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        assertFalse(longPress.onLongClick(web))
        val image = "https://www.mainsite.example/images/photo.png"
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
        assertTrue(longPress.onLongClick(web))
        // Item 0 of the image dialog queues a download of the image URL; item 1 shares it through
        // a chooser.
        latestAlert().listView.performItemClick(null, 0, 0)
        val downloads = shadowOf(page.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(Uri.parse(image), shadowOf(downloads.getRequest(0)).uri)
        longPress.onLongClick(web)
        latestAlert().listView.performItemClick(null, 1, 1)
        val imageShare = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(image, imageShare.getStringExtra(Intent.EXTRA_TEXT))

        // The home URL closes the page, and MainActivity goes back to Today.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://www.mainsite.example/home.html"))
        assertTrue(page.isFinishing)
        // Passing the result back makes MainActivity select tab 0.
        shadowOf(main).receiveResult(page.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        assertEquals(0, main.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
    }

    @Test
    fun linksLeaveThePageAsTheirSchemeOrHostSays() {
        val page = Robolectric.buildActivity(WebViewActivity::class.java,
                WebViewActivity.intent(RuntimeEnvironment.getApplication(), ARTICLE_A)).setup().get()
        val web = page.findViewById<WebView>(R.id.fragment_web_view)
        val client = shadowOf(web).webViewClient
        val pages = shadowOf(page)

        // tel asks first: "no" dials nothing, "yes" opens the dialer.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"))
        // The negative button starts nothing; only the positive button starts a dial intent with
        // the tel: URI.
        latestAlert().press(AlertDialog.BUTTON_NEGATIVE)
        assertNull(pages.nextStartedActivity)
        client.shouldOverrideUrlLoading(web, "tel:0312345678")
        latestAlert().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("tel:0312345678", pages.nextStartedActivity.dataString)

        // The mailto address goes into EXTRA_EMAIL as a one-element array, and the subject query
        // goes into EXTRA_SUBJECT.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@mainsite.example?subject=Hello"))
        pages.nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("info@mainsite.example", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            assertEquals("Hello", it.getStringExtra(Intent.EXTRA_SUBJECT))
        }

        // intent: with no app for it opens its fallback page; market: goes to the app that takes it.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
                "S.browser_fallback_url=https%3A%2F%2Fwww.thirdsite.example%2Fscanner.html;end"))
        assertEquals("https://www.thirdsite.example/scanner.html",
                pages.nextStartedActivityForResult.intent.getStringExtra("web_view_extra_url"))
        // A malformed intent: link is taken and dropped.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent:#Intent;X.kind=unknown;end"))
        val market = "market://details?id=com.example.app"
        // The market link is started only if something resolves VIEW with CATEGORY_BROWSABLE, so
        // that resolver is registered first.
        shadowOf(page.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse(market)).addCategory(Intent.CATEGORY_BROWSABLE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "S" } })
        assertTrue(client.shouldOverrideUrlLoading(web, market))
        assertEquals(market, pages.nextStartedActivity.dataString)

        // Another host opens in Custom Tabs.
        shadowOf(page.packageManager).addResolveInfoForIntent(
                Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.android.chrome"),
                ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.chrome"; name = "T" } })
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.elsewhere.example/page.html"))
        pages.nextStartedActivity.let {
            assertEquals("https://www.elsewhere.example/page.html", it.dataString)
            assertTrue(it.hasExtra("android.support.customtabs.extra.SESSION"))
        }
    }

    @Test
    fun aLoadThatFailsOfflineReloadsWhenTheNetworkComesBack() {
        val page = Robolectric.buildActivity(WebViewActivity::class.java,
                WebViewActivity.intent(RuntimeEnvironment.getApplication(), ARTICLE_A)).setup().get()
        val web = page.findViewById<WebView>(R.id.fragment_web_view)
        val client = shadowOf(web).webViewClient
        val network = shadowOf(page.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Sets the active network and sends CONNECTIVITY_ACTION, then idles so that the activity's
        // receiver runs.
        fun online(on: Boolean) {
            val state = if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
            network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, on))
            page.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            waitUntil { true }
        }

        // Online, a failure is only reported.
        client.onPageStarted(web, ARTICLE_A, null)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(web, -2, "failed", ARTICLE_A)
        assertEquals(page.getString(R.string.web_error_could_not_finish), ShadowToast.getTextOfLatestToast())
        online(true)
        // An error that happened while online is not retried when a connectivity broadcast
        // arrives.
        assertEquals(0, shadowOf(web).reloadInvocations)

        online(false)
        client.onPageStarted(web, ARTICLE_B, null)
        client.onReceivedError(web, -2, "offline", ARTICLE_B)
        assertEquals(page.getString(R.string.web_error_could_not_finish_not_connected), ShadowToast.getTextOfLatestToast())
        // A second offline broadcast must not reload; only the change to online reloads, exactly
        // once.
        online(false)
        assertEquals(0, shadowOf(web).reloadInvocations)
        online(true)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun favoritesNeedAVerifiedAccountAndHistoryKeepsEachFinishedPage() {
        val main = startApp().get()
        val page = openRecommendedPage(main)
        val web = page.findViewById<WebView>(R.id.fragment_web_view)
        val toolbar = page.findViewById<Toolbar>(R.id.fragment_web_view_toolbar)
        web.finishLoading(FIRST_URL, "First page", "")
        // The FIRST_URL host shows no favorite item, so ARTICLE_A is loaded before the item is
        // tapped.
        assertFalse(toolbar.menu.findItem(R.id.menu_item_favorite).isVisible)   // another host: no favorite
        web.finishLoading(ARTICLE_A, "Article A", "")

        // Signed out: sign-up or sign-in.
        toolbar.tap(R.id.menu_item_favorite)
        val signIn = latestAlert()
        // The sign-in choice sits on the neutral button; the positive button opens LoginActivity
        // in registration mode.
        assertEquals(page.getString(R.string.favorites_auth_alert_button_sign_in), signIn.getButton(AlertDialog.BUTTON_NEUTRAL).text)
        signIn.press(AlertDialog.BUTTON_POSITIVE)
        shadowOf(page).nextStartedActivity.let {
            assertEquals(LoginActivity::class.java.name, it.component?.className)
            assertTrue(it.getBooleanExtra("is_registration", false))
        }

        // Signed up, mail not verified yet: verification.
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("reader@mail.example", "secret-123")
        // Signing up signs the user in at once, but the mail is still unverified, so the tap shows
        // the verification alert.
        waitUntil { AccountManager.isSignedIn }
        toolbar.tap(R.id.menu_item_favorite)
        assertTrue(latestAlert().window!!.decorView.findViewWithText(page.getString(R.string.message_verify_email_title)) != null)

        // Verified (the app polls the account): the compose screen, and the favorite is stored.
        auth.currentUser!!.sendEmailVerification()
        assertTrue(auth.completeEmailVerification("reader@mail.example"))
        // Six seconds of looper clock let the app's account poll see the verification before
        // AccountManager reports the account as available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitUntil { AccountManager.isAvailable }
        web.finishLoading(ARTICLE_B, "Article B", "")
        toolbar.tap(R.id.menu_item_favorite)
        val compose = shadowOf(page).nextStartedActivityForResult
        assertEquals(FavoritesComposeActivity::class.java.name, compose.intent.component?.className)
        val composer = Robolectric.buildActivity(FavoritesComposeActivity::class.java, compose.intent).setup().get()
        composer.findViewById<Toolbar>(R.id.toolbar).tap(R.id.menu_item_done)
        // The favorite is stored only after the compose screen's result is passed back to the
        // page.
        shadowOf(page).receiveResult(compose.intent, shadowOf(composer).resultCode, shadowOf(composer).resultIntent)
        val uid = AccountManager.userId!!
        waitUntil { stored("user-favorites/$uid").map { it.url to it.title } == listOf(ARTICLE_B to "Article B") }

        web.finishLoading(ARTICLE_C, "Article C", "")
        // The history holds only pages finished while signed in: ARTICLE_B and ARTICLE_C, not
        // FIRST_URL or ARTICLE_A.
        waitUntil { stored("user-histories/$uid").map { it.url }.toSet() == setOf(ARTICLE_B, ARTICLE_C) }
    }
}

/** Taps the Recommended tab and its first item, and starts the page it asks for. */
private fun openRecommendedPage(main: MainActivity): WebViewActivity {
    // Clicks the tab's view, which selects tab 1; the feed then loads from the server before its
    // first title can be tapped.
    main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
    waitUntil { main.window.decorView.findViewWithText(FIRST_TITLE) != null }
    main.clickText(FIRST_TITLE)
    val started = shadowOf(main).nextStartedActivityForResult
    assertEquals(WebViewActivity::class.java.name, started.intent.component?.className)
    return Robolectric.buildActivity(WebViewActivity::class.java, started.intent).setup().get()
}

/** What the WebView does for a page: a history entry, start, finish, the answer of the OG tags script. */
private fun WebView.finishLoading(url: String, ogTitle: String, ogUrl: String, newEntry: Boolean = true) {
    val shadow = shadowOf(this)
    if (newEntry) shadow.pushEntryToHistory(url)
    shadow.webViewClient.onPageStarted(this, url, null)
    shadow.webViewClient.onPageFinished(this, url)
    // The evaluateJavascript callback receives the script's result as JSON, and the script returns
    // a JSON string, so the four values are encoded twice; only the first (title) and third (url)
    // are set.
    shadow.lastEvaluatedJavascriptCallback.onReceiveValue(Gson().toJson(Gson().toJson(listOf(ogTitle, "", ogUrl, ""))))
    waitUntil { true }
}

private fun Toolbar.tap(id: Int) {
    // An item that is hidden or disabled fails here rather than being silently triggered.
    assertTrue(menu.findItem(id).isVisible && menu.findItem(id).isEnabled)
    assertTrue(menu.performIdentifierAction(id, 0))
    waitUntil { true }
}

private fun latestAlert(): AlertDialog {
    // Waits until a dialog is showing, so a dialog posted by the last step is found and not one
    // from an earlier step.
    waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** Taps a dialog button; the dialog hands the tap on through the main looper. */
private fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    waitUntil { true }
}

private fun SwipeRefreshLayout.pull() {
    val t = SystemClock.uptimeMillis()
    fun send(action: Int, y: Float) = dispatchTouchEvent(MotionEvent.obtain(t, t, action, width / 2f, y, 0))
    // Down at y=10, then ten moves 80 px apart, then up at y=810: an 800 px drag, long enough for
    // the layout to start refreshing.
    send(MotionEvent.ACTION_DOWN, 10f)
    for (i in 1..10) send(MotionEvent.ACTION_MOVE, 10f + i * 80)
    send(MotionEvent.ACTION_UP, 810f)
    assertTrue(isRefreshing)
    // Robolectric does not draw, so the spinner's settling animation is ended as a drawn frame would.
    val spinner = SwipeRefreshLayout::class.java.getDeclaredField("mCircleView").apply { isAccessible = true }.get(this)
    View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    waitUntil { true }
}

private fun stored(path: String): List<BookmarkItem> {
    var items: List<BookmarkItem>? = null
    // items stays null until data arrives; onCancelled leaves it null, so waitUntil then fails
    // after its timeout.
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // Children that cannot be read as a BookmarkItem are dropped.
            items = snapshot.children.mapNotNull { it.getValue(BookmarkItem::class.java) }
        }
        override fun onCancelled(error: DatabaseError) {}
    })
    waitUntil { items != null }
    return items!!
}
