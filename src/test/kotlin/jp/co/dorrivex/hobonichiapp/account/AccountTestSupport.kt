package jp.co.dorrivex.hobonichiapp.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.waitUntil
import com.google.android.material.tabs.TabLayout
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.main.TabFragmentPagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Helpers of the account tests (AccountScreenTest, LoginChooserTest, EmailAccountTest).

val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

/** The side menu (MISC tab), then its account entry: the screen that takes the MISC tab's place. */
fun MainActivity.openAccount(): AccountFragment {
    // The tab's custom view takes the click; !! fails at once if the tab or its view is missing.
    findViewById<TabLayout>(R.id.tab_layout).getTabAt(TabFragmentPagerAdapter.TabIndex.MISC.index)!!.customView!!.performClick()
    tap(getString(R.string.menu_item_account), findViewById(R.id.menu_recycler_view))
    // single() fails if the account screen is absent or shown twice.
    return supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single()
}

/** An e-mail account made on the stand-in and signed in, its mail link followed when verified. */
fun signUp(email: String, password: String, name: String?, verified: Boolean = true) {
    auth.createUserWithEmailAndPassword(email, password)
    // The name is set only when given; null leaves the display name unset.
    name?.let { auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(it).build()) }
    if (verified) {
        auth.currentUser!!.sendEmailVerification()
        auth.completeEmailVerification(email)
    }
    // Returns once AccountManager has caught up: signed in, and available exactly when the address
    // is verified.
    waitUntil { AccountManager.isSignedIn && AccountManager.isAvailable == verified }
}

/** Lets the main looper run, its clock moving on a little (layout frames, dialogs). */
fun settle(millis: Long = 100) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    waitUntil { true }
}

private fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tree())
}

/**
 * A view counts as visible only if it and every ancestor are VISIBLE, because a GONE parent hides
 * its children.
 */
private fun View.visible() = generateSequence(this) { it.parent as? View }.all { it.visibility == View.VISIBLE }

/** What the user sees: the dialog on top of this activity, else its window (or the part [root]). */
private fun Activity.screen(root: View? = null): View = ShadowDialog.getShownDialogs()
    .lastOrNull { it.isShowing && it.ownerActivity == this }?.window?.decorView ?: root ?: window.decorView

/**
 * EditTexts are left out so that typed input never counts as shown text.
 */
fun Activity.texts(): List<String> =
    screen().tree().filter { it is TextView && it !is EditText && it.visible() }.map { (it as TextView).text.toString() }.toList()

/** Whether the text shows, waiting a little for background work (the stand-in server, Rx threads). */
fun Activity.shows(text: String) = settle().let { runCatching { waitUntil(5000) { text in texts() } }.isSuccess }

/**
 * Checked once right after settle, without the 5 s wait that shows uses.
 */
fun Activity.lacks(text: String) = settle().let { text !in texts() }

/** Taps what shows the text (or the parent that takes its taps), as a user would. */
fun Activity.tap(text: String, root: View? = null) {
    settle()
    var target: View? = null
    // A timeout here is swallowed and reported by the assertion below, together with the texts on
    // screen.
    runCatching {
        waitUntil(5000) {
            // A text often takes its taps through a parent row, so the nearest ancestor with a
            // click listener is the target.
            target = screen(root).tree().filter { it is TextView && it.text.toString() == text && it.visible() }
                .mapNotNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
                .firstOrNull()
            target != null
        }
    }
    val view = target ?: throw AssertionError("nothing to tap shows \"$text\" in ${texts()}")
    // A disabled control fails the test instead of being clicked.
    assertTrue("\"$text\" is disabled", view.isEnabled)
    view.performClick()
    settle()
}

/** Types into the field with that hint (the only field when null). */
fun Activity.type(text: String, hint: String? = null) {
    settle()
    val fields = screen().tree().filterIsInstance<EditText>().filter { hint == null || it.hint == hint }.toList()
    // Exactly one field must match; otherwise the test fails and reports how many matched.
    fields.singleOrNull()?.setText(text) ?: throw AssertionError("no single field \"$hint\": ${fields.size}")
}

/** The activity this one started for a result, created as the system would. */
inline fun <reified T : Activity> Activity.opened(): Pair<Intent, T> {
    val started = shadowOf(this).nextStartedActivityForResult ?: throw AssertionError("nothing started")
    // Fails if the started screen is of another class than T.
    assertEquals(T::class.java.name, started.intent.component?.className)
    return started.intent to Robolectric.buildActivity(T::class.java, started.intent).setup().get()
}

/** The finished child's result back to this activity. */
fun Activity.receive(started: Intent, child: Activity) {
    // The child must have finished itself first, because the system delivers a result only then.
    assertTrue("${child.javaClass.simpleName} still open", child.isFinishing)
    shadowOf(this).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    settle()
}

/** The main activity goes to the background while the screen it started is shown. */
inline fun <reified T : Activity> ActivityController<MainActivity>.open(): Pair<Intent, T> {
    // Main is paused and stopped first, as it would be while another screen covers it.
    pause().stop()
    return get().opened()
}

/** Back in the main activity from [child], with its result. */
fun ActivityController<MainActivity>.back(started: Intent, child: Activity) {
    // Restart comes before the result and resume after it, the order in which Android delivers
    // onActivityResult.
    restart()
    get().receive(started, child)
    resume()
    settle()
}
