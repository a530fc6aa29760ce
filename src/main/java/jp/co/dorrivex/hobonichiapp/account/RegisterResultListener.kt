/*
 * Handles the result of creating an email and password account. On success it sends a verification
 * email and sets the display name. When the profile update finishes, it hides progress and shows
 * the registration message dialog. On failure it hides progress and turns the exception into an
 * EMAIL or PASSWORD field error through setErrorAndReload. When the email is already taken, it
 * first asks Firebase which sign-in methods the address has, so the message can name the existing
 * provider. Every asynchronous callback first checks activity.isFinishing and does nothing if the
 * screen is closing.
 */
package jp.co.dorrivex.hobonichiapp.account

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.UserProfileChangeRequest

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager.FirebaseErrorCode
import jp.co.dorrivex.hobonichiapp.account.AccountManager.ProviderType
import jp.co.dorrivex.hobonichiapp.account.EmailAndPasswordActivity.ErrorType
import jp.co.dorrivex.hobonichiapp.account.EmailAndPasswordActivity.MessageDialogType

/**
 * [FirebaseAuth.createUserWithEmailAndPassword] の結果受け取りリスナー。
 *
 * @param activity アカウント画面アクティビティ
 * @param auth Firebase 認証
 * @param name 新規登録中のユーザーの名前
 * @param email 新規登録中のユーザーのメール
 */
class RegisterResultListener(
    private val activity: EmailAndPasswordActivity,
    private val auth: FirebaseAuth,
    private val name: String,
    private val email: String
) : OnCompleteListener<AuthResult> {

    /**
     * [FirebaseAuth.createUserWithEmailAndPassword] 終了後に実行。
     */
    override fun onComplete(task: Task<AuthResult>) {
        // Skips all UI work once the activity is finishing, because its views and dialogs should
        // no longer be touched.
        if (activity.isFinishing) {
            return
        }
        if (task.isSuccessful) {
            // If currentUser is null despite success, nothing further happens: progress stays
            // visible and no dialog appears. The verification email is sent without waiting for
            // its result.
            auth.currentUser?.let { user ->
                // Auth新規登録成功の場合
                user.sendEmailVerification()
                val request = UserProfileChangeRequest.Builder()
                    .setDisplayName(name)
                    .build()
                // This listener does not check whether the name update succeeded, so the
                // registration dialog appears either way.
                user.updateProfile(request).addOnCompleteListener {
                    if (activity.isFinishing) {
                        return@addOnCompleteListener
                    }
                    activity.hideProgress()
                    activity.showMessageWithId(
                        R.string.message_sent_email_title,
                        R.string.message_verify_email_succeeded,
                        null,
                        MessageDialogType.REGISTRATION
                    )
                }
            }
        } else {
            // アカウント作成時にエラーがあった場合
            activity.hideProgress()
            // FirebaseAuthWeakPasswordException is a subclass of
            // FirebaseAuthInvalidCredentialsException. It must be tested first, or a weak password
            // would be reported as an invalid email.
            when (task.exception) {
                is FirebaseAuthWeakPasswordException -> {
                    activity.setErrorAndReload(
                        ErrorType.PASSWORD,
                        R.string.message_passwords_too_short
                    )
                }
                is FirebaseAuthInvalidCredentialsException -> {
                    activity.setErrorAndReload(ErrorType.EMAIL, R.string.message_invalid_email)
                }
                is FirebaseAuthUserCollisionException -> {
                    // task.exception is re-read and cast because a Java getter result cannot be
                    // smart-cast.
                    val errorCode = (task.exception as FirebaseAuthUserCollisionException).errorCode
                    // Only these two collision codes trigger the provider lookup. Any other
                    // collision code gets the generic creation-failed message.
                    if (errorCode == FirebaseErrorCode.ERROR_EMAIL_ALREADY_IN_USE.stringValue ||
                        errorCode == FirebaseErrorCode.ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL.stringValue
                    ) {
                        auth.fetchSignInMethodsForEmail(email).addOnCompleteListener {
                            if (activity.isFinishing) {
                                return@addOnCompleteListener
                            }
                            // Only the first sign-in method is used. A failed lookup, or an empty
                            // list, gives null and falls back to the generic message.
                            val signInMethod = if (it.isSuccessful) it.result?.signInMethods?.firstOrNull() else null
                            if (signInMethod == null) {
                                activity.setErrorAndReload(
                                    ErrorType.PASSWORD,
                                    R.string.message_create_user_failed
                                )
                            } else {
                                when (val providerType = ProviderType.getTypeOf(signInMethod)) {
                                    // The address already belongs to a password account, so the
                                    // error is shown on the email field.
                                    ProviderType.EMAIL -> {
                                        activity.setErrorAndReload(
                                            ErrorType.EMAIL,
                                            R.string.message_email_in_use
                                        )
                                    }
                                    // An existing guest-type account gets the generic failure
                                    // message on the password field.
                                    ProviderType.GUEST -> {
                                        activity.setErrorAndReload(
                                            ErrorType.PASSWORD,
                                            R.string.message_create_user_failed
                                        )
                                    }
                                    else -> {
                                        // The same provider name fills both format arguments of
                                        // the message.
                                        val providerName = providerType.typeName()
                                        val message = activity.getString(
                                            R.string.message_email_in_use_by_provider
                                        ).format(providerName, providerName)
                                        activity.setErrorAndReload(ErrorType.EMAIL, message)
                                    }
                                }
                            }
                        }
                    } else {
                        activity.setErrorAndReload(
                            ErrorType.PASSWORD,
                            R.string.message_create_user_failed
                        )
                    }
                }
                else -> {
                    // Also covers a failed task whose exception is null.
                    activity.setErrorAndReload(
                        ErrorType.PASSWORD,
                        R.string.message_create_user_failed
                    )
                }
            }
        }
    }
}
