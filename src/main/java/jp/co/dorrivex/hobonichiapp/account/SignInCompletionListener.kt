/*
 * Reports the outcome of an email-and-password sign-in with Firebase Auth back to the
 * EmailAndPasswordActivity. Success finishes the activity with a result. A failure is mapped from
 * the exception's type and error code to a message and to the field it is shown on, email or
 * password, through setErrorAndReload. A wrong-password failure starts a second asynchronous
 * lookup of the email's sign-in methods, so the user can be told the address belongs to another
 * provider. Both callbacks do nothing once the activity is finishing.
 */
package jp.co.dorrivex.hobonichiapp.account

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager.FirebaseErrorCode
import jp.co.dorrivex.hobonichiapp.account.AccountManager.ProviderType
import jp.co.dorrivex.hobonichiapp.account.EmailAndPasswordActivity.ErrorType

internal class SignInCompletionListener internal constructor(
        private val activity: EmailAndPasswordActivity, private val auth: FirebaseAuth, private val email: String
) : OnCompleteListener<AuthResult> {

    override fun onComplete(task: Task<AuthResult>) {
        if (activity.isFinishing) {
            // Activity is already finished, ignore this result.
            return
        }

        // Progress is hidden before branching, so it is cleared on success and on every failure
        // path, including the one settled later by the provider lookup.
        activity.hideProgress()
        if (task.isSuccessful) {
            // Sign in succeeded.
            activity.finishWithResult(true, false)
        } else {
            val e = task.exception
            // A disabled or unknown account is reported on the password field, and any other
            // invalid-user code gets the generic sign-in failure message.
            if (e is FirebaseAuthInvalidUserException) {
                val errorCode = e.errorCode
                val message: String
                if (errorCode == FirebaseErrorCode.ERROR_USER_DISABLED.stringValue) {
                    message = activity.getString(R.string.message_account_disabled)
                } else if (errorCode == FirebaseErrorCode.ERROR_USER_NOT_FOUND.stringValue) {
                    message = activity.getString(R.string.message_account_not_found)
                } else {
                    message = activity.getString(R.string.message_sign_in_failed)
                }
                activity.setErrorAndReload(ErrorType.PASSWORD, message)
            } else if (e is FirebaseAuthInvalidCredentialsException) {
                val errorCode = e.errorCode
                // A malformed email is reported on the email field. A wrong password triggers the
                // provider lookup, and any other credential code gets the generic failure message.
                if (errorCode == FirebaseErrorCode.ERROR_INVALID_EMAIL.stringValue) {
                    activity.setErrorAndReload(ErrorType.EMAIL, R.string.message_invalid_email)
                } else if (errorCode == FirebaseErrorCode.ERROR_WRONG_PASSWORD.stringValue) {
                    // Check whether the email belongs to an account of another provider.
                    auth.fetchSignInMethodsForEmail(email).addOnCompleteListener { methodFetchTask ->
                        if (activity.isFinishing) {
                            return@addOnCompleteListener
                        }
                        // A failed lookup leaves result null and is reported as a wrong password.
                        val result = if (methodFetchTask.isSuccessful) methodFetchTask.result else null
                        // The message stays null unless the email is found under a provider other
                        // than email or guest.
                        var message: String? = null
                        if (result != null) {
                            val providers = result.signInMethods
                            if (providers != null) {
                                // An email with no sign-in methods falls back to the
                                // wrong-password message.
                                val provider = providers.firstOrNull()
                                if (provider != null) {
                                    // Only the first sign-in method is checked. For example, if it
                                    // maps to a type other than EMAIL or GUEST, that type's
                                    // typeName fills both format arguments and the message goes on
                                    // the email field.
                                    val providerType = ProviderType.getTypeOf(provider)
                                    when (providerType) {
                                        ProviderType.EMAIL, ProviderType.GUEST -> {
                                            // Reported as a wrong password below.
                                        }
                                        else -> {
                                            val providerName = providerType.typeName()
                                            message = String.format(activity.getString(R.string.message_email_in_use_by_provider), providerName, providerName)
                                        }
                                    }
                                }
                            }
                        }
                        // Null here covers a failed lookup, a null or empty method list, and an
                        // email or guest first method.
                        if (message == null) {
                            activity.setErrorAndReload(ErrorType.PASSWORD, R.string.message_wrong_password)
                        } else {
                            activity.setErrorAndReload(ErrorType.EMAIL, message!!)
                        }
                    }
                } else {
                    activity.setErrorAndReload(ErrorType.PASSWORD, R.string.message_sign_in_failed)
                }
            } else {
                // Any exception type not handled above gets the generic failure message on the
                // password field.
                activity.setErrorAndReload(ErrorType.PASSWORD, R.string.message_sign_in_failed)
            }
        }
    }

}
