/*
 * Tests the login chooser that the account screen starts for a result, along with the Google,
 * Facebook and Apple paths through it. chooser starts the app, runs an optional setup before the
 * account screen opens, taps the guide's sign-up or sign-in button, and returns the main activity,
 * the intent it started and the chooser. signInWith answers each provider screen with a result
 * built from that SDK's own extras. The chooser's result then goes back to the main activity,
 * where AccountManager.providerType and the status row are checked.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.startApp
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The login chooser from the account screen, and the Google, Facebook and Apple sign-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LoginChooserTest {
    private fun s(id: Int) = DorrivexApp.context.getString(id)

    /**
     * before runs after the app starts but before the account screen opens, so any account it
     * creates or signs out is in place when the guide is read.
     */
    private fun chooser(signUp: Boolean, before: () -> Unit = {}): Triple<Activity, Intent, LoginActivity> {
        val main = startApp().get()
        before()
        main.openAccount()
        main.tap(s(if (signUp) R.string.button_sign_up else R.string.button_sign_in))
        val (started, login) = main.opened<LoginActivity>()
        return Triple(main, started, login)
    }

    @Test
    fun chooserSwitchesBetweenSignInAndSignUpAndLaterLeavesIt() {
        val (main, started, login) = chooser(signUp = false)
        // Reset here so the test can see that tapping Later sets it.
        Preference.favoritesGuideOnceLaunched = false
        val signInButtons = listOf(R.string.button_sign_in_apple, R.string.button_sign_in_facebook,
                R.string.button_sign_in_google, R.string.button_sign_in_email).map { s(it) }
        assertTrue(login.texts().containsAll(signInButtons + s(R.string.login_title_sign_in)))

        // Sign-up mode lists Google and e-mail with an annotation and no Apple button. Switching
        // back brings the sign-in buttons again.
        login.tap(s(R.string.button_go_to_sign_up))
        assertTrue(login.texts().containsAll(listOf(s(R.string.login_title_sign_up), s(R.string.button_sign_up_google),
                s(R.string.button_sign_up_email), s(R.string.message_sign_up_annotation))))
        assertTrue(login.lacks(s(R.string.button_sign_up_apple)))
        login.tap(s(R.string.button_go_to_sign_in))
        assertTrue(login.shows(s(R.string.button_sign_in_apple)))

        // Later cancels the chooser and sets favoritesGuideOnceLaunched, and nobody is signed in
        // afterwards.
        login.tap(s(R.string.button_later))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
        assertTrue(Preference.favoritesGuideOnceLaunched)
        main.receive(started, login)
        assertNull(auth.currentUser)
        assertTrue(main.shows(s(R.string.button_sign_up)))
    }

    /** Taps the provider's button and answers the screen it starts with what its SDK hands back. */
    private fun LoginActivity.signInWith(button: Int, code: Int, data: (Intent) -> Intent): Intent {
        // nextStartedActivityForResult is the provider screen this tap started. Its result is fed
        // back with the same intent, and that intent is returned so a caller can check which
        // activity was started.
        tap(s(button))
        val provider = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(provider.intent, code, data(provider.intent))
        settle()
        return provider.intent
    }

    @Test
    fun googleSignInStartsItsIntentAndTheCredentialSignsIn() {
        val (main, started, login) = chooser(signUp = true) {
            signUp("ichiro@example.com", "secret1", null)
            auth.signOut()
        }
        // Builds the extra that the Google result is read from, using GoogleSignInAccount.zaa on a
        // JSON account whose token also serves as the identifier.
        fun account(token: String, email: String) = Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
                """{"tokenId":"$token","email":"$email","expirationTime":"${Long.MAX_VALUE / 1000}","grantedScopes":[],"obfuscatedIdentifier":"$token"}"""))
        val google = R.string.button_sign_up_google
        // A cancelled Google result leaves the chooser open.
        val intent = login.signInWith(google, Activity.RESULT_CANCELED) { Intent().putExtra("googleSignInStatus", Status(12501)) }
        println("Google sign-in intent: $intent")
        assertFalse(login.isFinishing)
        // A Google account whose address is already registered by password shows the message with
        // "Email" in both places. OK dismisses it.
        login.signInWith(google, Activity.RESULT_OK) { account("ichiro@example.com", "ichiro@example.com") }
        assertTrue(login.shows(String.format(s(R.string.message_email_in_use_by_provider), "Email", "Email")))
        login.tap(s(R.string.button_ok))
        // A new address signs in and finishes the chooser, whose result receive then delivers.
        login.signInWith(google, Activity.RESULT_OK) { account("google-token-1", "ichiro@gmail.example") }
        main.receive(started, login)
        assertEquals(AccountManager.ProviderType.GOOGLE, AccountManager.providerType)
        assertTrue(main.shows(s(R.string.misc_account_status_google)))
    }

    @Test
    fun facebookLoginResultSignsInWithItsAccessToken() {
        val (main, started, login) = chooser(signUp = false)
        fun result(started: Intent, token: AccessToken?): Intent {
            // Facebook's screen gets its request in the LoginFragment bundle, and the result has
            // to carry that same request back.
            val request = started.getBundleExtra("com.facebook.LoginFragment:Request")!!
                    .getParcelable<Parcelable>("request")
            val name = if (token == null) "createCancelResult" else "createTokenResult"
            // Reflection picks the two-parameter factory on LoginClient.Result: createCancelResult
            // for a null token, and createTokenResult otherwise.
            val create = Class.forName("com.facebook.login.LoginClient\$Result").declaredMethods.first { it.name == name && it.parameterCount == 2 }
            create.isAccessible = true
            return Intent().putExtra("com.facebook.LoginFragment:Result", create.invoke(null, request, token) as Parcelable)
        }
        val facebook = R.string.button_sign_in_facebook
        val intent = login.signInWith(facebook, Activity.RESULT_CANCELED) { result(it, null) }
        // Checks that the Facebook button started FacebookActivity.
        assertEquals("com.facebook.FacebookActivity", intent.component?.className)
        assertFalse(login.isFinishing)
        // The token is issued for the app's own facebook_app_id and carries the public_profile
        // permission.
        val token = AccessToken("fb-token-1", s(R.string.facebook_app_id), "fb-user-1", listOf("public_profile"),
                null, null, null, null, null, null)
        login.signInWith(facebook, Activity.RESULT_OK) { result(it, token) }
        main.receive(started, login)
        assertEquals(AccountManager.ProviderType.FACEBOOK, AccountManager.providerType)
        assertTrue(main.shows(s(R.string.misc_account_status_facebook)))
    }

    @Test
    fun appleSignInSignsInTheAppleAccount() {
        val (main, started, login) = chooser(signUp = false)
        // The tap alone finishes the chooser, with no provider screen to answer, so its result is
        // delivered right away.
        login.tap(s(R.string.button_sign_in_apple))
        main.receive(started, login)
        assertEquals(AccountManager.ProviderType.APPLE, AccountManager.providerType)
        assertTrue(main.shows(s(R.string.misc_account_status_apple)))
    }
}
