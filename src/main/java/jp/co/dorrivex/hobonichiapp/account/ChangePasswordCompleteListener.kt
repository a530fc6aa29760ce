/*
 * Handles the result of a Firebase password update for EmailAndPasswordActivity. After progress is
 * hidden, success finishes the activity. A recent-login failure opens the re-authentication dialog
 * with the new password, so the activity can retry the change with the entered current password.
 * Weak-password, invalid-user, expired-token and other failures each map to a password error or to
 * the token-expired dialog.
 */
package jp.co.dorrivex.hobonichiapp.account

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager.PasswordDialogFragment.RetryType
import jp.co.dorrivex.hobonichiapp.account.EmailAndPasswordActivity.ErrorType.PASSWORD

/**
 * password is the requested new password. It is kept only to hand to the re-authentication dialog.
 */
internal class ChangePasswordCompleteListener(private val activity: EmailAndPasswordActivity,
                                              private val password: String) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (activity.isFinishing) return

        activity.hideProgress()
        if (task.isSuccessful) {
            activity.finishWithResult(true, false)
        } else {
            // Checks run top to bottom, so an exception of an earlier type is handled there even
            // if isTokenExpired would also accept it.
            if (task.exception is FirebaseAuthRecentLoginRequiredException) {
                // ユーザーが再ログイン要求されました。 再認証リクエストを行うためのUIを表示します。
                AccountManager.presentReAuthenticationDialog(activity.supportFragmentManager, RetryType.CHANGE_PASSWORD, password) { retryType, currentPassword, newValue ->
                    activity.onPasswordDialogFragmentComplete(retryType, currentPassword, newValue)
                }
            } else if (task.exception is FirebaseAuthWeakPasswordException) {
                // Every weak-password rejection is shown with the too-short message, whatever
                // reason Firebase gave.
                activity.setErrorAndReload(PASSWORD, R.string.message_passwords_too_short)
            } else if (task.exception is FirebaseAuthInvalidUserException) {
                // The user account has been disabled or removed.
                activity.setErrorAndReload(PASSWORD, R.string.message_account_disabled_or_removed)
            } else if (AccountManager.isTokenExpired(task.exception)) {
                // The user's token has expired and you must sign in again.
                AccountManager.presentTokenExpiredDialog(activity.supportFragmentManager) { isOk ->
                    activity.onTokenExpiredDialogFragmentComplete(isOk)
                }
            } else {
                // This catch-all covers any exception not matched by the checks above.
                activity.setErrorAndReload(PASSWORD, R.string.message_update_password_failed)
            }
        }
    }
}
