/*
 * Handles the result of a Firebase display-name update for EmailAndPasswordActivity. Progress is
 * hidden first in both outcomes. Success finishes the activity with flags true and false. An
 * invalid-user failure is narrowed by its error code to a disabled, not-found or generic message.
 * An expired token opens the token-expired dialog, and anything else shows the generic name error.
 */
package jp.co.dorrivex.hobonichiapp.account

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager.FirebaseErrorCode.ERROR_USER_DISABLED
import jp.co.dorrivex.hobonichiapp.account.AccountManager.FirebaseErrorCode.ERROR_USER_NOT_FOUND
import jp.co.dorrivex.hobonichiapp.account.EmailAndPasswordActivity.ErrorType.NAME

internal class ChangeNameCompleteListener(private val activity: EmailAndPasswordActivity,
                                          private val name: String) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (activity.isFinishing) return

        activity.hideProgress()
        if (task.isSuccessful) {
            activity.finishWithResult(true, false)
        } else {
            if (task.exception is FirebaseAuthInvalidUserException) {
                // The explicit cast is needed because task.exception is a property getter, so
                // Kotlin cannot smart-cast it after the is check.
                val errorCode = (task.exception as FirebaseAuthInvalidUserException).errorCode
                // Codes are compared as strings against each FirebaseErrorCode entry's
                // stringValue. Any other invalid-user code falls back to the update-failed text.
                val errorMessage = if (errorCode == ERROR_USER_DISABLED.stringValue) {
                    activity.getString(R.string.message_account_disabled)
                } else if (errorCode == ERROR_USER_NOT_FOUND.stringValue) {
                    activity.getString(R.string.message_account_not_found)
                } else {
                    activity.getString(R.string.message_update_name_failed)
                }
                // This passes an already resolved String, while the other branches pass a resource
                // id.
                activity.setErrorAndReload(NAME, errorMessage)
            } else if (AccountManager.isTokenExpired(task.exception)) {
                // The user's token has expired and you must sign in again.
                AccountManager.presentTokenExpiredDialog(activity.supportFragmentManager) {
                    isOk -> activity.onTokenExpiredDialogFragmentComplete(isOk)
                }
            } else {
                activity.setErrorAndReload(NAME, R.string.message_update_name_failed)
            }
        }
    }
}
