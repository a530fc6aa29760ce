package jp.co.dorrivex.hobonichiapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import contentserver.ContentServer
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The stand-in content server, on a copy of stubs/content that a test may edit, named to the app
 * by the setting HttpClientManager reads. One per JVM.
 */
object TestServer {
    /**
     * Tests write files such as remote_config.json, so they work on a temporary copy and
     * stubs/content stays as it is.
     */
    val root: File = createTempDir("content").also { File("stubs/content").copyRecursively(it, overwrite = true) }
    /**
     * Port 0 lets the system pick a free port, and url() carries the real port into the property.
     */
    val server: ContentServer = ContentServer.start(root, 0).also {
        System.setProperty(HttpClientManager.CONTENT_SERVER_PROPERTY, it.url())
    }

    fun file(path: String) = File(root, path)
}

/** The content server up, the guide done, no account signed in. */
fun startSignedOutAfterGuide() {
    TestServer.server
    Preference.applicationGuideOnceLaunched = true
    Preference.favoritesGuideOnceLaunched = true
    FirebaseAuth.getInstance().reset()
}

/** The README start on a clean auth stand-in, the first-run guide already seen. */
fun startApp(): ActivityController<MainActivity> {
    startSignedOutAfterGuide()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until the condition holds, letting background work (HTTP) finish. */
fun waitUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
    // The timeout uses wall time, not looper time, because HTTP runs on real threads.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // idle runs only what is already due. It never moves the looper clock.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // After the timeout, check throws IllegalStateException and names the limit.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        // The sleep gives background threads time to deliver their results.
        Thread.sleep(20)
    }
}

/** The first view under this one, in depth-first order, that is a TextView showing the text. */
fun View.findViewWithText(text: String): TextView? {
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) {
        for (i in 0 until childCount) getChildAt(i).findViewWithText(text)?.let { return it }
    }
    return null
}

/** Taps the view under this one showing the text, or its nearest clickable ancestor, as a user would. */
fun View.tap(text: String) {
    var view: View? = findViewWithText(text) ?: throw AssertionError("no view shows \"$text\"")
    // Text often sits in a non-clickable TextView inside a clickable row, so the walk goes up to
    // the first clickable ancestor.
    while (view != null && !view.isClickable) view = view.parent as? View
    checkNotNull(view) { "nothing clickable around \"$text\"" }.performClick()
    waitUntil { true }
}

fun Activity.clickText(text: String) = window.decorView.tap(text)
