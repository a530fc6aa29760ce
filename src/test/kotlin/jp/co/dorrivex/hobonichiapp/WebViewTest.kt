package jp.co.dorrivex.hobonichiapp

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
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
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

private const val FIRST_TITLE = "Image then text, recent"
private const val FIRST_URL = "https://www.feed-host.example/articles/recommend-1.html"
private const val ARTICLE_A = "https://www.mainsite.example/articles/a.html"
private const val ARTICLE_B = "https://www.secondsite.example/articles/b.html"

@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    @Test
    fun aPageLoadsSharesNavigatesReloadsAndRoutesItsLinks() {
        FirebaseAuth.getInstance().reset()
        val main = startMain()
        val page = openRecommendedPage(main)
        val web = page.findViewById<WebView>(R.id.fragment_web_view)
        val toolbar = page.findViewById<Toolbar>(R.id.fragment_web_view_toolbar)
        assertEquals(FIRST_URL, shadowOf(web).lastLoadedUrl)
        web.finishLoading(FIRST_URL, "First page", "/articles/recommend-1.html?ref=og")

        // An in-site link stays in the page; then back and forward from the toolbar.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, ARTICLE_A))
        web.finishLoading(ARTICLE_A, "Article A", "")
        toolbar.tap(R.id.menu_item_back)
        assertEquals(FIRST_URL, web.url)
        web.finishLoading(FIRST_URL, "First page", "/articles/recommend-1.html?ref=og", newEntry = false)
        toolbar.tap(R.id.menu_item_forward)
        assertEquals(ARTICLE_A, web.url)
        web.finishLoading(ARTICLE_A, "Article A", "", newEntry = false)

        toolbar.tap(R.id.menu_item_action)
        val share = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Article A\n$ARTICLE_A", share.getStringExtra(Intent.EXTRA_TEXT))

        // Reload when idle, stop while loading; pull to refresh reloads too.
        toolbar.tap(R.id.menu_item_reload)
        assertEquals(1, shadowOf(web).reloadInvocations)
        shadowOf(web).webViewClient.onPageStarted(web, ARTICLE_A, null)
        toolbar.tap(R.id.menu_item_reload)
        assertEquals(1, shadowOf(web).reloadInvocations)
        web.finishLoading(ARTICLE_A, "Article A", "", newEntry = false)
        page.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).pull()
        assertEquals(2, shadowOf(web).reloadInvocations)

        // Long press (the WebView hands it on to its listener): text offers nothing, an image save and share.
        val longPress = shadowOf(web).onLongClickListener
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        assertFalse(longPress.onLongClick(web))
        val image = "https://www.mainsite.example/images/photo.png"
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
        assertTrue(longPress.onLongClick(web))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val downloads = page.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(downloads).requestCount)
        longPress.onLongClick(web)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val imageShare = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(image, imageShare.getStringExtra(Intent.EXTRA_TEXT))

        // Links: tel asks first, mailto composes, intent: falls back, outside hosts go to Custom Tabs.
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals("tel:0312345678", shadowOf(page).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@mainsite.example?subject=Hello"))
        shadowOf(page).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("Hello", it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fwww.thirdsite.example%2Fscanner.html;end"))
        assertEquals("https://www.thirdsite.example/scanner.html",
                shadowOf(page).nextStartedActivityForResult.intent.getStringExtra("web_view_extra_url"))
        val market = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.example.app")).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(page.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app"))
        assertEquals("market://details?id=com.example.app", shadowOf(page).nextStartedActivity.dataString)
        shadowOf(page.packageManager).addResolveInfoForIntent(
                Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.android.chrome"),
                ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.chrome"; name = "Tabs" } })
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.elsewhere.example/page.html"))
        shadowOf(page).nextStartedActivity.let {
            assertEquals("https://www.elsewhere.example/page.html", it.dataString)
            assertTrue(it.hasExtra("android.support.customtabs.extra.SESSION"))
        }

        // Offline, a failed load reloads once the network is back.
        val connectivity = shadowOf(page.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        client.onPageStarted(web, ARTICLE_B, null)
        client.onReceivedError(web, -2, "offline", ARTICLE_B)
        assertEquals(page.getString(R.string.web_error_could_not_finish_not_connected), ShadowToast.getTextOfLatestToast())
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        page.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { shadowOf(web).reloadInvocations == 3 }

        // The home URL closes the page and MainActivity goes back to Today.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.mainsite.example/home.html"))
        assertTrue(page.isFinishing)
        shadowOf(main).receiveResult(page.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        assertEquals(0, main.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
    }

    @Test
    fun favoritesNeedAVerifiedAccountAndHistoryKeepsEachPage() {
        FirebaseAuth.getInstance().reset()
        val main = startMain()
        val page = openRecommendedPage(main)
        val web = page.findViewById<WebView>(R.id.fragment_web_view)
        val toolbar = page.findViewById<Toolbar>(R.id.fragment_web_view_toolbar)
        web.finishLoading(FIRST_URL, "First page", "")
        assertFalse(toolbar.menu.findItem(R.id.menu_item_favorite).isVisible)   // outside host: no favorite
        web.finishLoading(ARTICLE_A, "Article A", "")
        assertTrue(toolbar.menu.findItem(R.id.menu_item_favorite).isVisible)

        toolbar.tap(R.id.menu_item_favorite)
        val signIn = latestAlert()
        assertEquals(page.getString(R.string.favorites_auth_alert_button_sign_up), signIn.getButton(AlertDialog.BUTTON_POSITIVE).text)
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        shadowOf(page).nextStartedActivity.let {
            assertEquals(LoginActivity::class.java.name, it.component?.className)
            assertTrue(it.getBooleanExtra("is_registration", false))
        }

        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("reader@mail.example", "secret-123")
        waitUntil { AccountManager.isSignedIn }
        toolbar.tap(R.id.menu_item_favorite)
        assertTrue(latestAlert().window!!.decorView.findViewWithText(page.getString(R.string.message_verify_email_title)) != null)

        auth.currentUser!!.sendEmailVerification()
        assertTrue(auth.completeEmailVerification("reader@mail.example"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitUntil { AccountManager.isAvailable }
        web.finishLoading(ARTICLE_B, "Article B", "")
        toolbar.tap(R.id.menu_item_favorite)
        waitUntil { true }
        val compose = shadowOf(page).nextStartedActivityForResult
        assertEquals(FavoritesComposeActivity::class.java.name, compose.intent.component?.className)
        val composer = Robolectric.buildActivity(FavoritesComposeActivity::class.java, compose.intent).setup().get()
        composer.findViewById<Toolbar>(R.id.toolbar).tap(R.id.menu_item_done)
        shadowOf(page).receiveResult(compose.intent, shadowOf(composer).resultCode, shadowOf(composer).resultIntent)
        val uid = AccountManager.userId!!
        waitUntil { stored("user-favorites/$uid").map { it.url } == listOf(ARTICLE_B) }
        assertEquals("Article B", stored("user-favorites/$uid").single().title)
        waitUntil { stored("user-histories/$uid").map { it.url }.toSet() == setOf(ARTICLE_B) }
    }

    private fun latestAlert(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}

internal fun startMain(): MainActivity {
    TestServer.server
    Preference.applicationGuideOnceLaunched = true
    Preference.favoritesGuideOnceLaunched = true
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Taps the Recommended tab and its first item, and starts the page it asks for. */
private fun openRecommendedPage(main: MainActivity): WebViewActivity {
    main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
    waitUntil { main.window.decorView.findViewWithText(FIRST_TITLE) != null }
    main.clickText(FIRST_TITLE)
    val started = shadowOf(main).nextStartedActivityForResult
    assertEquals(WebViewActivity::class.java.name, started.intent.component?.className)
    return Robolectric.buildActivity(WebViewActivity::class.java, started.intent).setup().get()
}

/** What the WebView does for a page it loads: history entry, start, finish, the OG tags script. */
private fun WebView.finishLoading(url: String, ogTitle: String, ogUrl: String, newEntry: Boolean = true) {
    val shadow = shadowOf(this)
    if (newEntry) shadow.pushEntryToHistory(url)
    shadow.webViewClient.onPageStarted(this, url, null)
    shadow.webViewClient.onPageFinished(this, url)
    shadow.lastEvaluatedJavascriptCallback.onReceiveValue(Gson().toJson(Gson().toJson(listOf(ogTitle, "", ogUrl, ""))))
    waitUntil { true }
}

private fun Toolbar.tap(id: Int) {
    assertTrue(menu.findItem(id).isEnabled)
    assertTrue(menu.performIdentifierAction(id, 0))
    waitUntil { true }
}

private fun SwipeRefreshLayout.pull() {
    val t = SystemClock.uptimeMillis()
    fun send(action: Int, y: Float) = dispatchTouchEvent(MotionEvent.obtain(t, t, action, width / 2f, y, 0))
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
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            items = snapshot.children.mapNotNull { it.getValue(BookmarkItem::class.java) }
        }
        override fun onCancelled(error: DatabaseError) {}
    })
    waitUntil { items != null }
    return items!!
}
