/*
 * Tests the e-mail form reached from the account screen's guide through the login chooser: the
 * sign-up field checks and outcomes, the sign-in errors and the password reset. emailForm
 * registers a taken address, signs it out and taps through to EmailAndPasswordActivity, keeping
 * the controller and both started intents in a Flow. backToAccount returns the results in order,
 * first the form's to the chooser and then the chooser's to MainActivity. Some cases call
 * RegisterResultListener or SignInCompletionListener directly with failed tasks, to reach branches
 * where the follow-up lookup finds nothing or fails.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager.FirebaseErrorCode
import jp.co.dorrivex.hobonichiapp.startApp
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** E-mail sign-up, sign-in and password reset, from the account screen's guide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class EmailAccountTest {
    private fun s(id: Int) = DorrivexApp.context.getString(id)

    /**
     * Each pair keeps the intent that started its activity, which receive and back need to deliver
     * that activity's result.
     */
    private class Flow(val app: ActivityController<MainActivity>, val login: Pair<Intent, LoginActivity>,
                       val form: Pair<Intent, EmailAndPasswordActivity>)

    /** Account screen -> sign-up or sign-in guide button -> chooser -> e-mail; [taken] is registered first. */
    private fun emailForm(signUp: Boolean, taken: String): Flow {
        val app = startApp()
        // The taken address is signed up verified and then signed out. The guide therefore shows
        // both buttons, and the address already exists for the collision cases.
        signUp(taken, "secret1", "Taken")
        auth.signOut()
        app.get().openAccount()
        app.get().tap(s(if (signUp) R.string.button_sign_up else R.string.button_sign_in))
        val login = app.open<LoginActivity>()
        login.second.tap(s(if (signUp) R.string.button_sign_up_email else R.string.button_sign_in_email))
        // Uses opened rather than app.open, because the chooser starts the form and MainActivity
        // stays as it is.
        return Flow(app, login, login.second.opened())
    }

    private fun Flow.backToAccount() {
        // The form's result must reach the chooser before back restarts MainActivity with the
        // chooser's result.
        login.second.receive(form.first, form.second)
        app.back(login.first, login.second)
    }

    @Test
    fun signUpChecksTheFieldsThenCreatesTheAccountSendsTheMailAndStoresTheName() {
        val flow = emailForm(signUp = true, taken = "taken@example.com")
        val form = flow.form.second
        // Tapping with every field empty shows the name, e-mail and password messages together.
        form.tap(s(R.string.button_sign_up))
        assertTrue(form.texts().containsAll(listOf(R.string.message_input_name, R.string.message_input_email,
                R.string.message_input_password).map { s(it) }))
        // Fills the four fields by hint and taps Sign up. A non-null error must then show, and
        // null skips the check.
        fun signUp(name: String, email: String, password1: String, password2: String, error: Int?) {
            form.type(name, s(R.string.login_input_name))
            form.type(email, s(R.string.login_input_email))
            form.type(password1, s(R.string.login_6_chars_or_more))
            form.type(password2, s(R.string.login_input_again))
            form.tap(s(R.string.button_sign_up))
            error?.let { assertTrue(s(it), form.shows(s(it))) }
        }
        // Each row breaks one rule: the 27-character name, an address without a top-level domain,
        // a 3-character password, a mismatched pair, and an address already registered.
        signUp("Hanako Yamada-Suzuki-Tanaka", "hanako@example.com", "secret1", "secret1", R.string.message_name_too_long)
        signUp("Hanako", "hanako@example", "secret1", "secret1", R.string.message_invalid_email)
        signUp("Hanako", "hanako@example.com", "abc", "abc", R.string.message_passwords_too_short)
        signUp("Hanako", "hanako@example.com", "secret1", "secret2", R.string.message_passwords_do_not_match)
        signUp("Hanako", "taken@example.com", "secret1", "secret1", R.string.message_email_in_use)
        // A taken address whose sign-in method lookup fails: the generic failure.
        RegisterResultListener(form, auth, "Hanako", "taken@example").onComplete(Tasks.forException(
            FirebaseAuthUserCollisionException(FirebaseErrorCode.ERROR_EMAIL_ALREADY_IN_USE.stringValue, "in use")))
        // A collision whose sign-in method lookup for the malformed address fails falls back to
        // the generic create-user failure.
        assertTrue(form.shows(s(R.string.message_create_user_failed)))
        // An address first used with Google is reported with "Google" filling both placeholders of
        // the message.
        auth.signInWithCredential(GoogleAuthProvider.getCredential("kei@example.com", null))
        auth.signOut()
        signUp("Hanako", "kei@example.com", "secret1", "secret1", null)
        assertTrue(form.shows(s(R.string.message_email_in_use_by_provider).format("Google", "Google")))
        // The spaces around " Hanako " are trimmed, as the stored displayName "Hanako" below
        // shows.
        signUp(" Hanako ", "hanako@example.com", "secret1", "secret1", R.string.message_verify_email_succeeded)
        form.tap(s(R.string.button_ok))
        flow.backToAccount()

        assertEquals("Hanako", auth.currentUser!!.displayName)
        assertTrue(auth.completeEmailVerification("hanako@example.com"))
        settle(5000)
        val main = flow.app.get()
        assertTrue(main.shows("Hanako") && main.shows("hanako@example.com"))
        assertTrue(main.shows(s(R.string.misc_account_status_email_verified)))
    }

    /**
     * Fills the registered-email and password fields and taps Sign in. A non-null text must then
     * show, and null means no message is checked.
     */
    private fun EmailAndPasswordActivity.signIn(email: String, password: String, error: String?) {
        type(email, s(R.string.login_input_registered_email))
        type(password, s(R.string.login_6_chars_or_more))
        tap(s(R.string.button_sign_in))
        error?.let { assertTrue(it, shows(it)) }
    }

    @Test
    fun signInSaysWhenTheUserIsUnknownOrThePasswordWrongThenSignsIn() {
        val flow = emailForm(signUp = false, taken = "jiro@example.com")
        val form = flow.form.second
        form.signIn("nobody@example.com", "secret1", s(R.string.message_account_not_found))
        // A wrong password whose lookup finds no sign-in methods, or fails, is still a wrong password.
        for (email in listOf("ghost@example.com", "ghost@example")) {
            // Both a well-formed address with no sign-in methods and a malformed one whose lookup
            // fails still end in the wrong-password message.
            SignInCompletionListener(form, auth, email).onComplete(Tasks.forException(FirebaseAuthInvalidCredentialsException(
                FirebaseErrorCode.ERROR_WRONG_PASSWORD.stringValue, "wrong password")))
            assertTrue(form.shows(s(R.string.message_wrong_password)))
        }
        form.signIn("jiro@example.com", "secret2", s(R.string.message_wrong_password))
        // A mixed-case address signs in, and the stored e-mail stays lower case.
        form.signIn("Jiro@Example.com", "secret1", null)
        flow.backToAccount()
        assertEquals("jiro@example.com", auth.currentUser!!.email)
        assertTrue(flow.app.get().shows(s(R.string.misc_account_status_email_verified)))
    }

    @Test
    fun signInNamesTheProviderThatHoldsTheAddressAndRefusesADisabledAccount() {
        val form = emailForm(signUp = false, taken = "goro@example.com").form.second
        // A Facebook-registered address names Facebook in the message. The disabled account is
        // refused, and the form stays open.
        auth.signInWithCredential(FacebookAuthProvider.getCredential("rokuro@example.com"))
        auth.signOut()
        auth.disableUser("goro@example.com")
        form.signIn("rokuro@example.com", "secret1", s(R.string.message_email_in_use_by_provider).format("Facebook", "Facebook"))
        form.signIn("goro@example.com", "secret1", s(R.string.message_account_disabled))
        assertFalse(form.isFinishing)
    }

    @Test
    fun passwordResetFromTheSignInScreenSendsTheMail() {
        val form = emailForm(signUp = false, taken = "saburo@example.com").form.second
        form.tap(s(R.string.button_go_to_reset_password))
        // The reset form is started by the sign-in form, so it is taken from there.
        val (started, reset) = form.opened<EmailAndPasswordActivity>()
        // The unknown, malformed and known addresses go in turn into the reset form's single
        // field.
        reset.type("nobody@example.com")
        reset.tap(s(R.string.button_reset_password))
        assertTrue(reset.shows(s(R.string.message_account_not_found)))
        reset.type("saburo@example")
        reset.tap(s(R.string.button_reset_password))
        assertTrue(reset.shows(s(R.string.message_invalid_email)))
        reset.type("saburo@example.com")
        reset.tap(s(R.string.button_reset_password))
        assertTrue(reset.shows(s(R.string.message_reset_password_succeeded)))
        reset.tap(s(R.string.button_go_back))
        // Go back finishes the reset form with RESULT_OK. receive then checks that it is finishing
        // before handing the result to the sign-in form, which stays open.
        assertEquals(Activity.RESULT_OK, shadowOf(reset).resultCode)
        form.receive(started, reset)
        assertFalse(form.isFinishing)
    }
}
