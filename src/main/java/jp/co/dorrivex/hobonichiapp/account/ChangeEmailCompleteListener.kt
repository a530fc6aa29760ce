/*
 * Handles the result of a Firebase email-address update for EmailAndPasswordActivity. On success
 * it asks Firebase to send a verification mail and shows a confirmation dialog. On failure it
 * hides progress and maps the exception type to an inline email error, a re-authentication dialog
 * that carries the new email, or a token-expired dialog that reports back to the activity.
 */
package jp.co.dorrivex.hobonichiapp.account

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager.PasswordDialogFragment.RetryType
import jp.co.dorrivex.hobonichiapp.account.EmailAndPasswordActivity.ErrorType.EMAIL

/**
 * user is kept so the verification mail is requested for the account whose email changed. email is
 * the requested new address, handed to the re-authentication dialog so the change can be retried.
 */
internal class ChangeEmailCompleteListener(
        private val user: FirebaseUser,
        private val activity: EmailAndPasswordActivity,
        private val email: String) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // Drops the result if the activity is already closing, so no dialog or error is shown on
        // an activity that is going away.
        if (activity.isFinishing) return

        if (task.isSuccessful) {
            // The Task returned here is not observed, so a failed verification request does not
            // change the success message shown next.
            user.sendEmailVerification()
            activity.hideProgress()
            activity.showMessageWithId(R.string.message_sent_email_title,
                    R.string.message_verify_email_succeeded, null,
                    EmailAndPasswordActivity.MessageDialogType.CHANGE_EMAIL)

        } else {
            activity.hideProgress()
            // Checks run top to bottom, so an exception of an earlier type is handled there even
            // if isTokenExpired would also accept it.
            if (task.exception is FirebaseAuthRecentLoginRequiredException) {
                // ユーザーが再ログイン要求されました。 再認証リクエストを行うためのUIを表示します。
                AccountManager.presentReAuthenticationDialog(activity.supportFragmentManager, RetryType.CHANGE_EMAIL, email) {
                    retryType, password, newValue ->
                    activity.onPasswordDialogFragmentComplete(retryType, password, newValue)
                }
            } else if (task.exception is FirebaseAuthInvalidCredentialsException) {
                // The email address is badly formatted.
                activity.setErrorAndReload(EMAIL, R.string.message_invalid_email)
            } else if (task.exception is FirebaseAuthUserCollisionException) {
                // The email address is already in use by another account.
                activity.setErrorAndReload(EMAIL, R.string.message_email_in_use)
            } else if (task.exception is FirebaseAuthInvalidUserException) {
                // The user account has been disabled or removed.
                activity.setErrorAndReload(EMAIL, R.string.message_account_disabled_or_removed)
            } else if (AccountManager.isTokenExpired(task.exception)) {
                // The user's token has expired and you must sign in again.
                AccountManager.presentTokenExpiredDialog(activity.supportFragmentManager) { isOk ->
                    activity.onTokenExpiredDialogFragmentComplete(isOk)
                }
            } else {
                activity.setErrorAndReload(EMAIL, R.string.message_update_email_failed)
            }
        }
    }
}
