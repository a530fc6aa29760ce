/*
 * Drives the account screen in MainActivity the way a user would, through the shared helpers that
 * tap and read only visible texts, then checks the auth and database state behind what is shown.
 * Every test starts the app and opens the account screen, then follows one flow: the guest guide
 * and the rows for each provider, e-mail verification, password reset, profile changes that need
 * reauthentication, sign-out and deletion, and deletion of Apple and Facebook accounts. Screens
 * started for a result go through the controller's open and back, which stop MainActivity and then
 * restart it with the child's result.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.view.View
import android.widget.ImageView
import com.facebook.AccessToken
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.startApp
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account screen from the side menu and the account changes started there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccountScreenTest {
    /**
     * Reads the string through the app context, so each assertion compares against the exact text
     * the screens render.
     */
    private fun s(id: Int) = DorrivexApp.context.getString(id)

    @Test
    fun guestSeesTheGuideAndASignedInUserTheRowsOfTheirProvider() {
        // With nobody signed in, the screen shows the guide view and both the sign-up and sign-in
        // buttons.
        val main = startApp().get()
        val account = main.openAccount()
        assertEquals(View.VISIBLE, account.view!!.findViewById<View>(R.id.guide_view).visibility)
        assertTrue(main.shows(s(R.string.button_sign_up)) && main.shows(s(R.string.button_sign_in)))

        // verified = false leaves the user signed in but not available, so the not-verified status
        // and the Verify button appear beside Update e-mail and Sign out.
        signUp("hanako@example.com", "secret1", "Hanako", verified = false)
        assertTrue(main.lacks(s(R.string.button_sign_up)))
        // Each text is also the assertion message, so a failure names the missing row.
        for (text in listOf("Hanako", s(R.string.misc_account_status_email_not_verified), "hanako@example.com",
                s(R.string.button_verify_email), s(R.string.button_update_email), s(R.string.button_sign_out)))
            assertTrue(text, main.shows(text))
        // The e-mail account shows misc_saru_mono, and the Apple account below shows
        // misc_saru_color.
        assertEquals(R.drawable.misc_saru_mono, avatar(account))

        // The apple.com sign-in replaces the e-mail user. With no display name, the screen shows
        // the not-set name, offers Update name and drops Update e-mail.
        auth.startActivityForSignInWithProvider(main, OAuthProvider.newBuilder("apple.com").build())
        assertTrue(main.shows(s(R.string.misc_account_status_apple)))
        assertTrue(main.shows(s(R.string.account_name_not_set)))
        assertEquals(R.drawable.misc_saru_color, avatar(account))
        assertTrue(main.shows(s(R.string.button_update_name)))
        assertTrue(main.lacks(s(R.string.button_update_email)))
    }

    @Test
    fun verificationMailIsResentAndTheLinkMakesTheAccountAvailable() {
        val main = startApp().get()
        signUp("taro@example.com", "secret1", "Taro", verified = false)
        main.openAccount()
        // Cancelling the confirm dialog sends no mail, so the test expects completing verification
        // for the address to fail.
        main.tap(s(R.string.button_verify_email))
        main.tap(s(R.string.button_cancel))
        assertFalse(auth.completeEmailVerification("taro@example.com"))

        // After Send e-mail, the same verification call succeeds.
        main.tap(s(R.string.button_verify_email))
        main.tap(s(R.string.button_send_email))
        assertTrue(main.shows(s(R.string.message_verify_email_succeeded)))
        main.tap(s(R.string.button_ok))
        assertTrue(auth.completeEmailVerification("taro@example.com"))
        // Moves the main looper clock five seconds on so that work after the verification has run
        // before isAvailable and the status row are checked.
        settle(5000)
        assertTrue(AccountManager.isAvailable)
        assertTrue(main.shows(s(R.string.misc_account_status_email_verified)))
        assertTrue(main.lacks(s(R.string.button_verify_email)))
    }

    @Test
    fun resetPasswordFromTheAccountScreenSendsTheMail() {
        val main = startApp().get()
        signUp("jiro@example.com", "secret1", "Jiro")
        main.openAccount()
        main.tap(s(R.string.button_reset_password))
        assertTrue(main.shows(s(R.string.confirm_reset_password_message)))
        main.tap(s(R.string.button_send_email))
        assertTrue(main.shows(s(R.string.message_reset_password_succeeded)))
    }

    @Test
    fun nameEmailAndPasswordChangeWithReauthenticationWhenTheLoginIsOld() {
        // Keeps the controller because the form is started for a result. open stops MainActivity,
        // and back restarts it and delivers the form's result.
        val app = startApp()
        val main = app.get()
        signUp("saburo@example.com", "secret1", "Saburo")
        main.openAccount()

        main.tap(s(R.string.button_update_name))
        // Declared with var so the e-mail and password forms below reuse the same names.
        var (started, form) = app.open<EmailAndPasswordActivity>()
        // An empty name and the 27-character "Saburo Yamada-Suzuki-Tanaka" each keep the form open
        // with a message. The 9-character "Saburo Y." is accepted, so the length limit lies
        // between those two lengths.
        form.type("")
        form.tap(s(R.string.button_update_name))
        assertTrue(form.shows(s(R.string.message_input_name)))
        form.type("Saburo Yamada-Suzuki-Tanaka")
        form.tap(s(R.string.button_update_name))
        assertTrue(form.shows(s(R.string.message_name_too_long)))
        form.type("Saburo Y.")
        form.tap(s(R.string.button_update_name))
        // back asserts that the form is finishing, so this line fails unless the accepted name
        // closed the form.
        app.back(started, form)
        assertEquals("Saburo Y.", auth.currentUser!!.displayName)
        settle(5000)
        assertTrue(main.shows("Saburo Y."))

        main.tap(s(R.string.button_update_email))
        app.open<EmailAndPasswordActivity>().let { started = it.first; form = it.second }
        // An address with no top-level domain is rejected before any reauthentication is asked
        // for.
        form.type("saburo@example")
        form.tap(s(R.string.button_update_email))
        assertTrue(form.shows(s(R.string.message_invalid_email)))
        // Once the recent login has expired, the valid address leads to the password prompt for
        // updating the e-mail instead of changing it directly.
        auth.expireRecentLogin()
        form.type("saburo.y@example.com")
        form.tap(s(R.string.button_update_email))
        assertTrue(form.shows(s(R.string.reauth_message_update_email)))
        // A wrong password shows an error. After OK, Update e-mail must be tapped again before the
        // right password is accepted.
        form.type("wrong1")
        form.tap(s(R.string.button_send))
        assertTrue(form.shows(s(R.string.message_wrong_password)))
        form.tap(s(R.string.button_ok))
        form.tap(s(R.string.button_update_email))
        form.type("secret1")
        form.tap(s(R.string.button_send))
        form.tap(s(R.string.button_ok))
        app.back(started, form)
        // The changed address starts out unverified.
        assertTrue(main.shows("saburo.y@example.com"))
        assertTrue(main.shows(s(R.string.misc_account_status_email_not_verified)))

        main.tap(s(R.string.button_update_password))
        app.open<EmailAndPasswordActivity>().let { started = it.first; form = it.second }
        // The password form has two fields, so each one is picked by its hint.
        form.type("secret2", s(R.string.login_6_chars_or_more))
        form.type("secret3", s(R.string.login_input_again))
        form.tap(s(R.string.button_update_password))
        assertTrue(form.shows(s(R.string.message_passwords_do_not_match)))
        // The login is expired again. After the matching pair, type without a hint reaches the
        // prompt's password field, because screen() reads the dialog on top, which has one field.
        auth.expireRecentLogin()
        form.type("secret2", s(R.string.login_input_again))
        form.tap(s(R.string.button_update_password))
        form.type("secret1")
        form.tap(s(R.string.button_send))
        app.back(started, form)
        // Signing out and back in with the new address and "secret2" shows that both changes
        // reached the auth side.
        auth.signOut()
        assertTrue(auth.signInWithEmailAndPassword("saburo.y@example.com", "secret2").isSuccessful)
    }

    @Test
    fun signOutThenDeleteAccountRemovesBookmarksAndTheUser() {
        val main = startApp().get()
        signUp("shiro@example.com", "secret1", "Shiro")
        main.openAccount()
        // Cancelling the sign-out confirm keeps the user signed in. The second Sign out tap below
        // is the dialog's confirming button, which has the same text.
        main.tap(s(R.string.button_sign_out))
        main.tap(s(R.string.button_cancel))
        assertTrue(AccountManager.isSignedIn)
        main.tap(s(R.string.button_sign_out))
        main.tap(s(R.string.button_sign_out))
        assertNull(auth.currentUser)
        assertTrue(main.shows(s(R.string.button_sign_up)))

        // Waits for availability before adding favorites. The uid read next names the
        // user-favorites path.
        assertTrue(auth.signInWithEmailAndPassword("shiro@example.com", "secret1").isSuccessful)
        waitUntil { AccountManager.isAvailable }
        val uid = auth.currentUser!!.uid
        // subscribe() starts each Completable. childCount then waits for both entries under
        // user-favorites/<uid>.
        for (n in 1..2) DatabaseManager.addFavoriteCompletable("https://www.mainsite.example/$n.html", "Page $n", null, null).subscribe()
        assertEquals(2, childCount("user-favorites/$uid"))

        // The first tap is the row and the second is the dialog button with the same text.
        // Together they lead to the password prompt.
        main.tap(s(R.string.button_delete_account))
        main.tap(s(R.string.button_delete_account))
        assertTrue(main.shows(s(R.string.reauth_message_delete_account)))
        main.type("secret2")
        main.tap(s(R.string.button_send))
        assertTrue(main.shows(s(R.string.message_wrong_password)))
        main.tap(s(R.string.button_ok))
        main.tap(s(R.string.button_delete_account))
        main.tap(s(R.string.button_delete_account))
        main.type("secret1")
        main.tap(s(R.string.button_send))
        assertNull(auth.currentUser)
        // Deletion empties both the user's favorites and the favorites node, and the old
        // credentials no longer sign in.
        assertEquals(0, childCount("user-favorites/$uid") + childCount("favorites"))
        assertFalse(auth.signInWithEmailAndPassword("shiro@example.com", "secret1").isSuccessful)
        assertTrue(main.shows(s(R.string.button_sign_up)))
    }

    @Test
    fun appleAndFacebookAccountsReauthenticateWithTheirProviderAndAreDeleted() {
        val main = startApp().get()
        main.openAccount()
        val apple = OAuthProvider.newBuilder("apple.com").build()
        // An Apple account gets no password prompt. Confirming the deletion is enough, and the
        // next Apple sign-in gets a new uid, which shows the old user is gone.
        val uid = auth.startActivityForSignInWithProvider(main, apple).result!!.user!!.uid
        main.tap(s(R.string.button_delete_account))
        main.tap(s(R.string.button_delete_account))
        waitUntil { auth.currentUser == null }
        assertTrue(uid != auth.startActivityForSignInWithProvider(main, apple).result!!.user!!.uid)

        // A current Facebook access token is set before signing in with its credential. The test
        // then checks that deletion clears the token too.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token-2", s(R.string.facebook_app_id), "fb-user-2",
                null, null, null, null, null, null, null))
        auth.signInWithCredential(FacebookAuthProvider.getCredential("fb-token-2"))
        assertTrue(main.shows(s(R.string.misc_account_status_facebook)))
        main.tap(s(R.string.button_delete_account))
        main.tap(s(R.string.button_delete_account))
        waitUntil { auth.currentUser == null }
        assertNull(AccessToken.getCurrentAccessToken())
        assertTrue(main.shows(s(R.string.button_sign_up)))
    }

    /**
     * createdFromResId is the drawable resource id that Robolectric recorded, compared here with
     * R.drawable values.
     */
    private fun avatar(account: AccountFragment) =
        shadowOf(account.view!!.findViewById<ImageView>(R.id.icon_image_view).drawable).createdFromResId

    /**
     * Starts at -1 so that waitUntil can tell an answered read (0 or more) from a pending one.
     * onCancelled leaves the count at -1, so the wait is never satisfied.
     */
    private fun childCount(path: String): Int {
        var count = -1
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { count = snapshot.children.count() }
            override fun onCancelled(error: DatabaseError) {}
        })
        waitUntil { count >= 0 }
        return count
    }
}
