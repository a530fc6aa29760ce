package jp.co.dorrivex.hobonichiapp.home

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.TestServer
import jp.co.dorrivex.hobonichiapp.findViewWithText
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.tap
import jp.co.dorrivex.hobonichiapp.waitUntil
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Today tab as MainActivity shows it after the guide, on the stand-in content server. */
internal class TodayScreen(feed: (String) -> String? = { it }) {
    // The file the content server serves; writing it changes the feed the app loads.
    private val file = TestServer.file("hoboapp/data/home.json")
    // Read relative to the working directory, so the tests must run from the project folder.
    val original = java.io.File("stubs/content/hoboapp/data/home.json").readText()

    init {
        // The inner feed is the constructor's function and the outer the member below: a null
        // result deletes the served file. This init runs before main is built below, so the app
        // loads the changed feed.
        feed(feed(original))
        // Marked as seen so setup() opens straight on the Today tab.
        Preference.applicationGuideOnceLaunched = true
        Preference.favoritesGuideOnceLaunched = true
    }

    val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Throws when no TodayFragment has been added.
    val fragment = main.supportFragmentManager.fragments.filterIsInstance<TodayFragment>().first()
    val list: RecyclerView = main.findViewById(R.id.recycler_view)
    val items get() = fragment.recyclerAdapter!!.items

    fun feed(text: String?) {
        if (text == null) file.delete() else file.writeText(text)
    }

    /** Runs the main looper with the clock going on, so Picasso's batches and animations finish. */
    fun settle(millis: Long = 500) {
        // Steps of 50 ms: settle(500) is 10 steps, and a remainder is dropped (120 gives 2 steps,
        // 100 ms). The 5 ms sleep gives background threads real time between steps.
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    // The default waits for at least 11 items, then settles 500 ms.
    fun loaded(count: Int = 10) = waitUntil { items.size > count }.also { settle() }

    /** The item's view on screen, after scrolling the list to it. */
    fun show(position: Int): View {
        list.scrollToPosition(position)
        settle(100)
        // Fails with the position when the item has no view after scrolling.
        return checkNotNull(list.findViewHolderForAdapterPosition(position)) { "item $position not shown" }.itemView
    }

    // nth counts only items of the given type; too few of them throws IndexOutOfBoundsException.
    fun show(type: Class<out HomeItem>, nth: Int = 0) = show(items.withIndex().filter { type.isInstance(it.value) }[nth].index)

    /** A browser and a mail app on the device, so outside links have an app to go to. */
    fun installApps() {
        val pm = shadowOf(main.packageManager)
        for ((name, action, schemes) in listOf(Triple("Browser", Intent.ACTION_VIEW, listOf("https", "http")), Triple("Mail", Intent.ACTION_SENDTO, listOf("mailto")))) {
            val component = ComponentName("com.example.$name", "$name")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
                // Implicit starts carry CATEGORY_DEFAULT, so a filter without it would match
                // nothing.
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); schemes.forEach { addDataScheme(it) }
            })
        }
    }

    /** The next activity the app started: its intent's data, or for the in-app web page its URL. */
    fun started(): String? = shadowOf(main).nextStartedActivity?.let {
        // nextStartedActivity removes the intent, so each call gives the next one, and null once
        // none is left. The checks run in order: web URL extra, then EXTRA_EMAIL joined with ", ",
        // then the intent data.
        it.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL)?.let { url -> "web:$url" }
            ?: it.getStringArrayExtra(Intent.EXTRA_EMAIL)?.let { to -> "mailto:" + to.joinToString() } ?: it.dataString
    }

    /** Taps the view showing the text under this one, or its nearest clickable ancestor. */
    fun tap(under: View, text: String) {
        // 100 ms lets the tap's click work run before the caller checks.
        under.tap(text)
        settle(100)
    }
}
