/*
 * Keeps a cached snapshot of the current Firebase user (`AccountInfo`) and derives sign-in and
 * availability state from it. It tells registered listeners and `DatabaseManager` whenever the
 * snapshot changes. Snapshots are refreshed by the Firebase auth state listener and by a 5-second
 * main-looper poll, which runs while a signed-in account is not yet available (an unverified
 * email) or while forced retries remain. `setupAccount` must run before any getter, because
 * `accountInfo` is `lateinit`. Adding the first listener attaches the Firebase listener and
 * removing the last one detaches it and stops polling; the nested dialog fragments handle email
 * verification, re-authentication and expired tokens.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.facebook.AccessToken
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.getBooleanArgument
import jp.co.dorrivex.hobonichiapp.getIntArgument
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.getProviderType

@Suppress("REDUNDANT_OVERRIDE")
object AccountManager {

    /**
     * Read from the last snapshot rather than from Firebase directly, so it is null for a guest
     * and may lag until `updateAccountInfo` runs.
     */
    val userId: String?
        get() = accountInfo.userId

    /**
     * Any provider other than `GUEST` counts as signed in; `GUEST` is also what an absent Firebase
     * user maps to.
     */
    val isSignedIn: Boolean
        get() {
            val accountInfo = this.accountInfo

            return when (accountInfo.providerType) {
                ProviderType.GUEST -> {
                    false
                }
                else -> {
                    true
                }
            }
        }

    /**
     * Apple, Facebook and Google accounts are usable at once, but an email account only once its
     * cached verification flag is true, so this stays false until a refresh sees the verified
     * state.
     */
    val isAvailable: Boolean
        get() {
            val providerType = this.providerType

            return when (providerType) {
                ProviderType.APPLE,
                ProviderType.FACEBOOK,
                ProviderType.GOOGLE -> {
                    true
                }
                ProviderType.EMAIL -> {
                    isEmailVerified
                }
                ProviderType.GUEST -> {
                    false
                }
            }
        }

    val providerType: ProviderType
        get() {
            return accountInfo.providerType
        }

    val displayName: String?
        get() {
            return accountInfo.displayName
        }

    val email: String?
        get() {
            return accountInfo.email
        }

    val photoUrl: Uri?
        get() {
            return accountInfo.photoUrl
        }

    /**
     * Looked up on each access instead of being stored.
     */
    private val auth: FirebaseAuth
        get() {
            return FirebaseAuth.getInstance()
        }

    private val currentUser: FirebaseUser?
        get() {
            return auth.currentUser
        }

    private val isEmailVerified: Boolean
        get() {
            return accountInfo.isEmailVerified
        }

    /**
     * Used as the `APPLE` provider string, which `ProviderType.getTypeOf` compares with the
     * provider id strings.
     */
    const val PROVIDER_NAME_APPLE = "apple.com"

    /**
     * Builds the first snapshot without notifying anyone; every getter and `updateAccountInfo`
     * read `accountInfo`, so calling them earlier throws `UninitializedPropertyAccessException`.
     */
    fun setupAccount() {
        accountInfo = AccountInfo.newInstance(currentUser)
    }

    /**
     * Refreshes first, then sets `forceValidation` to -1 if the account is already usable. The
     * poll never decrements -1 and only resets it once the account becomes unusable, so polling
     * continues instead of stopping on the first tick.
     */
    fun forceStartValidation() {
        updateAccountInfo()
        if (isAvailable) {
            forceValidation = -1
        }
        startValidationTimer()
    }

    /**
     * Requests an ID token for the client id in `default_web_client_id`, so a successful Google
     * sign-in yields a token that can be exchanged for a credential.
     */
    fun createGoogleSignInClient(context: Context) : GoogleSignInClient {
        val googleConf = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .build()

        return GoogleSignIn.getClient(context, googleConf)
    }

    /**
     * Facebook logout runs only when an access token exists; a null Google client skips the Google
     * sign-out.
     */
    fun signOutProviders(googleSignInClient: GoogleSignInClient?) {
        // Facebookからサインアウト
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }

        // Googleからサインアウト
        googleSignInClient?.signOut()
    }

    /**
     * Firebase sign-out fires `authListener`, which refreshes the snapshot to guest and stops the
     * poll.
     */
    fun signOut(googleSignInClient: GoogleSignInClient?) {
        // Firebaseからサインアウト
        auth.signOut()

        // Firebase以外からサインアウト
        signOutProviders(googleSignInClient)
    }

    /**
     * Detects the error by a substring of the exception message, such as the "[ INVALID_EMAIL ]"
     * tag; a null exception or message yields false.
     */
    fun isInvalidEmail(exception: Exception?) : Boolean {
        val message = exception?.message

        return message?.contains(FirebaseErrorCode.ERROR_INVALID_EMAIL_TAG.stringValue) == true
    }

    /**
     * The auth listener is attached only when the list goes from empty to one entry, so it is
     * never registered twice. Every add also starts a forced-retry poll.
     */
    fun addAccountStateListener(listener: AccountManager.AccountStateListener) {
        // 初期設定だった場合はリスナーの登録を行う
        if (accountStateListeners.isEmpty()) {
            auth.addAuthStateListener(authListener)
        }

        accountStateListeners.add(listener)
        startOrStopValidationTimerIfNeeded(true)
    }

    /**
     * Removing a listener that was never added leaves the list unchanged; emptying the list
     * restores the idle state.
     */
    fun removeAccountStateListener(listener: AccountManager.AccountStateListener) {
        accountStateListeners.remove(listener)

        // Listenerがなくなった場合は初期状態へ戻す
        if (accountStateListeners.isEmpty()) {
            stopValidationTimer()
            auth.removeAuthStateListener(authListener)
        }
    }

    /**
     * Does not reload anything itself: it restarts the forced-retry poll, and that poll refreshes
     * the snapshot if the user is signed in; for a guest it only stops the timer.
     */
    fun reloadAccountInfo() {
        startOrStopValidationTimerIfNeeded(true)
    }

    /**
     * A null manager makes this a no-op.
     */
    fun presentVerifyEmailDialog(fragmentManager: FragmentManager?) {
        if (fragmentManager == null) return

        val dialog = VerifyEmailDialogFragment.newInstance()
        dialog.show(fragmentManager, "verify_email_dialog")
    }

    /**
     * `newValue` and `retryType` are passed through the dialog and handed back to `callback`
     * together with the typed password.
     */
    fun presentReAuthenticationDialog(fragmentManager: FragmentManager, retryType: PasswordDialogFragment.RetryType, newValue: String?, callback: ((retryType: PasswordDialogFragment.RetryType, password: String?, newValue: String?) -> Unit)?) {
        val dialog = PasswordDialogFragment.newInstance(retryType, newValue, callback)
        dialog.show(fragmentManager, PasswordDialogFragment.DIALOG_TAG)
    }

    /**
     * Matched by the "TOKEN_EXPIRED ]" fragment of the message; a null exception or message yields
     * false.
     */
    fun isTokenExpired(exception: Exception?) : Boolean {
        val message = exception?.message

        return message?.contains(FirebaseErrorCode.ERROR_TOKEN_EXPIRED_TAG.stringValue) == true
    }

    fun presentTokenExpiredDialog(fragmentManager: FragmentManager, callback: ((doNext: Boolean) -> Unit)?) {
        val dialog = TokenExpiredDialogFragment.newInstance(callback)
        dialog.show(fragmentManager, TokenExpiredDialogFragment.DIALOG_TAG)
    }

    /**
     * Does nothing for signed-in users or a missing activity. The request code tells the
     * activity's result handling whether registration or sign-in was launched.
     */
    fun launchLoginIfNeeded(activity: FragmentActivity?, isRegistration: Boolean) {
        if (isSignedIn || activity == null) return

        val intent = LoginActivity.intentForGuide(activity, isRegistration)

        val requestCode = when(isRegistration) {
                true -> DorrivexApp.RequestCode.REGISTRATION.rawValue
                false -> DorrivexApp.RequestCode.SIGN_IN.rawValue
            }

        activity.startActivityForResult(intent, requestCode)
    }

    // AccountInfo

    private data class AccountInfo(val userId: String? = null, val providerType: ProviderType = ProviderType.GUEST, val displayName: String? = null, val email: String? = null, val photoUrl: Uri? = null, val isEmailVerified: Boolean = false) {

        companion object {
            /**
             * A null user gives the default guest snapshot, with all fields null and verification
             * false.
             */
            fun newInstance(user: FirebaseUser?) : AccountInfo {
                if (user == null) return AccountInfo()

                val userId = user.uid
                val providerType = user.getProviderType()
                val displayName = user.displayName
                val email = user.email
                // For Facebook the picture comes from the Facebook SDK's cached profile at 100x100
                // and is null when no profile is loaded; other providers use Firebase's
                // `photoUrl`.
                val photoUrl = when(user.getProviderType()) {
                    ProviderType.FACEBOOK -> {
                        Profile.getCurrentProfile()?.getProfilePictureUri(100, 100)
                    }
                    else -> {
                        user.photoUrl
                    }
                }
                val isEmailVerified = user.isEmailVerified

                // Because this is a data class, `updateAccountInfo` detects changes by comparing
                // all six fields.
                return AccountInfo(
                    userId,
                    providerType,
                    displayName,
                    email,
                    photoUrl,
                    isEmailVerified
                )
            }
        }
    }

    // Firebase Error

    enum class FirebaseErrorCode(val stringValue: String) {
        /**
         * The first six values equal their names. The two `_TAG` values are message fragments
         * matched with `contains`, not whole codes.
         */
        ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL"),
        ERROR_EMAIL_ALREADY_IN_USE("ERROR_EMAIL_ALREADY_IN_USE"),
        ERROR_INVALID_EMAIL("ERROR_INVALID_EMAIL"),
        ERROR_USER_DISABLED("ERROR_USER_DISABLED"),
        ERROR_USER_NOT_FOUND("ERROR_USER_NOT_FOUND"),
        ERROR_WRONG_PASSWORD("ERROR_WRONG_PASSWORD"),
        ERROR_TOKEN_EXPIRED_TAG("TOKEN_EXPIRED ]"),
        ERROR_INVALID_EMAIL_TAG("[ INVALID_EMAIL ]")
    }

    // ProviderType

    enum class ProviderType(val stringValue: String) {
        /**
         * `stringValue` is compared with Firebase provider id strings in `getTypeOf`.
         */
        APPLE(PROVIDER_NAME_APPLE) {
            override fun statusString(): String {
                return DorrivexApp.context.getString(R.string.misc_account_status_apple)
            }
            override fun typeName(): String {
                return "Apple"
            }
        },
        GOOGLE(GoogleAuthProvider.PROVIDER_ID) {
            override fun statusString(): String {
                return DorrivexApp.context.getString(R.string.misc_account_status_google)
            }
            override fun typeName(): String {
                return "Google"
            }
        },
        FACEBOOK(FacebookAuthProvider.PROVIDER_ID) {
            override fun statusString(): String {
                return DorrivexApp.context.getString(R.string.misc_account_status_facebook)
            }
            override fun typeName(): String {
                return "Facebook"
            }
        },
        EMAIL(EmailAuthProvider.PROVIDER_ID) {
            override fun statusString(): String {
                // Reads the outer `AccountManager.isAvailable`, that is, the current account's
                // state, not anything about this enum value.
                return if (isAvailable) {
                    DorrivexApp.context.getString(R.string.misc_account_status_email_verified)
                } else {
                    DorrivexApp.context.getString(R.string.misc_account_status_email_not_verified)
                }
            }
            override fun typeName(): String {
                return "Email"
            }
        },
        GUEST("guest") {
            override fun statusString(): String {
                return DorrivexApp.context.getString(R.string.misc_account_status_guest)
            }
            override fun typeName(): String {
                return "Guest"
            }
        };

        abstract fun typeName(): String
        abstract fun statusString(): String

        companion object {
            /**
             * Returns the first value whose `stringValue` equals `provider`; an unknown string
             * falls back to `GUEST`, which counts as signed out.
             */
            fun getTypeOf(provider: String): ProviderType {
                val type = ProviderType.values()
                    .filter {
                        it.stringValue == provider
                    }

                return when(type.isEmpty()) {
                    true -> {
                        ProviderType.GUEST
                    }
                    false -> {
                        type.first()
                    }
                }
            }
        }
    }

    // AccountStateListener

    interface AccountStateListener {
        fun onAccountStateChanged()
    }

    // VerifyEmailDialogFragment

    class VerifyEmailDialogFragment : DialogFragment() {

        companion object {
            fun newInstance(): VerifyEmailDialogFragment {
                return VerifyEmailDialogFragment()
            }
        }

        /**
         * `activity!!` throws if the fragment is not attached. The OK button adds no action beyond
         * the dialog's default dismissal.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = this.activity!!

            return androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(R.string.message_verify_email_title)
                .setMessage(R.string.message_verify_email_message)
                .setPositiveButton(R.string.button_ok) { _, _ ->

                }
                .create()
        }
    }

    // PasswordDialogFragment

    open class PasswordDialogFragment : DialogFragment() {
        companion object {
            const val RETRY_TYPE_KEY = "retry_type_key"
            const val NEW_VALUE_KEY = "new_value_key"
            const val POSITIVE_BUTTON_ENABLED_KEY = "positive_button_enabled_key"

            const val DIALOG_TAG = "password_dialog_fragment"

            /**
             * Only `retryType` and `newValue` go into the arguments bundle; the callback is held
             * in a plain field.
             */
            fun newInstance(
                retryType: RetryType,
                newValue: String?,
                callbackIn: ((retryType: RetryType, password: String?, newValue: String?) -> Unit)?
            ): PasswordDialogFragment {
                val fragment = PasswordDialogFragment()
                val bundle = Bundle()

                bundle.putInt(RETRY_TYPE_KEY, retryType.rawValue)
                bundle.putString(NEW_VALUE_KEY, newValue)
                fragment.arguments = bundle
                // Non-cancelable, so back presses and outside taps do not close it; only Send or
                // Cancel can.
                fragment.isCancelable = false
                fragment.callback = callbackIn

                return fragment
            }
        }

        /**
         * `rawValue` is what is stored in the arguments bundle.
         */
        enum class RetryType(val rawValue: Int) {
            NONE(0),
            CHANGE_EMAIL(1),
            CHANGE_PASSWORD(2),
            DELETE_ACCOUNT(3);

            companion object {
                /**
                 * Any unknown raw value maps to `NONE`.
                 */
                fun getTypeOf(rawValue: Int): RetryType {
                    val type = RetryType.values()
                        .filter {
                            it.rawValue == rawValue
                        }

                    return when (type.isEmpty()) {
                        true -> {
                            RetryType.NONE
                        }
                        false -> {
                            type.first()
                        }
                    }
                }
            }
        }

        var callback : ((retryType: RetryType, password: String?, newValue: String?) -> Unit)? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // A missing argument defaults to `NONE`, which shows the dialog with a title but no
            // message.
            val retryType = RetryType.getTypeOf(getIntArgument(RETRY_TYPE_KEY, RetryType.NONE.rawValue))
            val newValue = arguments?.getString(NEW_VALUE_KEY)

            val context = this.activity!!
            val builder = androidx.appcompat.app.AlertDialog.Builder(context)
            val inflater = this.activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Inflated with a null parent because the AlertDialog provides the container through
            // `setView`.
            val view = inflater.inflate(R.layout.view_password, null)
            builder.setView(view)

            val password = view.findViewById<View>(R.id.password) as EditText
            builder.setTitle(R.string.reauth_title)

            // Message
            when (retryType) {
                RetryType.CHANGE_EMAIL -> {
                    builder.setMessage(R.string.reauth_message_update_email)
                }
                RetryType.CHANGE_PASSWORD -> {
                    builder.setMessage(R.string.reauth_message_update_password)
                }
                RetryType.DELETE_ACCOUNT -> {
                    builder.setMessage(R.string.reauth_message_delete_account)
                }
                RetryType.NONE -> {
                }
            }

            // Positive button
            builder.setPositiveButton(R.string.button_send) { _, _ ->
                val pass= password.text.toString()
                // Only reachable with a non-empty password, because the text watcher disables Send
                // on empty input; the dialog then closes by default.
                callback?.invoke(retryType, pass, newValue)
            }

            // Negative button
            val negativeListener = DialogInterface.OnClickListener { _, _ ->
                dismiss()
            }
            // Cancel only dismisses the dialog and never invokes `callback`.
            builder.setNegativeButton(R.string.button_cancel, negativeListener)

            // builder create
            val dialog : androidx.appcompat.app.AlertDialog = builder.create()

            // password onFocusChangeListener
            password.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Once the password field gains focus, the soft keyboard is forced visible for
                    // the dialog window.
                    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }

            // password TextWatcher
            val setPositiveButtonEnabled : (enabled: Boolean) -> Unit = { enabled ->
                val positiveButton = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                positiveButton.isEnabled = enabled

                arguments?.putBoolean(POSITIVE_BUTTON_ENABLED_KEY, enabled)
            }

            // Each edit enables Send for non-empty text and disables it for empty text. For
            // example, typing "a" enables it and deleting it disables it again.
            password.addTextChangedListener (object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    setPositiveButtonEnabled(!(s == null || s.isEmpty()))
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

            // dialog setOnShowListener
            val delayedShowListener = DialogInterface.OnShowListener {
                // On show, Send starts disabled unless the saved flag says otherwise, so a fresh
                // dialog with an empty field cannot submit. Reading the flag from `arguments`
                // restores the state the text watcher last stored.
                val enabled = getBooleanArgument(POSITIVE_BUTTON_ENABLED_KEY, false)
                val positiveButton = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                positiveButton.isEnabled = enabled
            }

            dialog.setOnShowListener(delayedShowListener)

            return dialog
        }
    }

    // TokenExpiredDialogFragment

    open class TokenExpiredDialogFragment : DialogFragment() {
        companion object {
            const val DIALOG_TAG = "token_expired_dialog_fragment"

            /**
             * The callback is kept in a field; the dialog is made non-cancelable, so it is left
             * only through its single button.
             */
            fun newInstance(callbackIn: ((doNext: Boolean) -> Unit)?): TokenExpiredDialogFragment {
                val fragment = TokenExpiredDialogFragment()
                fragment.callback = callbackIn
                fragment.isCancelable = false

                return fragment
            }
        }

        var callback : ((doNext: Boolean) -> Unit)? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = this.activity!!
            val builder = androidx.appcompat.app.AlertDialog.Builder(context)

            // Passes the fragment's `view` property as the dialog content before setting the
            // message text.
            builder.setView(view)
            builder.setMessage(R.string.token_expired_message)

            // positive button
            val positiveListener = DialogInterface.OnClickListener { _, _ ->
                callback?.invoke(true)
            }
            builder.setPositiveButton(R.string.button_sign_out, positiveListener)

            return builder.create()
        }
    }

    // Private

    private var forceValidation = 0
    private const val VALIDATION_RETRY_COUNT = 3
    /**
     * Non-null means the poll is running; `startValidationTimer` uses this as its guard against
     * double starts.
     */
    private var validationHandler: Handler? = null

    /**
     * The poll interval in milliseconds, that is, 5 seconds.
     */
    private const val requestDuration = 5000L
    private val validationRunnable = object : Runnable {
        // Each tick refreshes the snapshot, then stops if no forced ticks remain and the account
        // is usable. With `forceValidation` = 3 and a usable account, ticks count 3→2→1→0 and the
        // fourth tick stops, about 20 s after start. An unusable account resets the count to 0, so
        // polling then runs until it becomes usable.
        override fun run() {
            updateAccountInfo()
            if (forceValidation == 0 && isAvailable) {
                stopValidationTimer()
                return
            }

            if (forceValidation != 0 && !isAvailable)
                forceValidation = 0

            if (forceValidation > 0)
                forceValidation -= 1

            validationHandler?.postDelayed(this, requestDuration)
        }
    }

    private lateinit var accountInfo: AccountInfo
    /**
     * Order of insertion is the order of notification; the same listener added twice is notified
     * twice.
     */
    private val accountStateListeners = mutableListOf<AccountManager.AccountStateListener>()

    /**
     * Auth changes refresh the snapshot without forcing retries, so polling runs only for a
     * signed-in but unusable account.
     */
    private val authListener = FirebaseAuth.AuthStateListener {
        updateAccountInfo()
        startOrStopValidationTimerIfNeeded(false)
    }

    private fun notifyAccountStateListeners() {
        accountStateListeners.forEach {
            it.onAccountStateChanged()
        }

        // `DatabaseManager` is told after all listeners, on every snapshot change.
        DatabaseManager.accountStatusUpdated()
    }

    /**
     * `reload()` returns an asynchronous task that is not awaited, so the snapshot is built from
     * the locally cached user. Reloaded fields appear only on a later call, which is why the poll
     * repeats.
     */
    internal fun updateAccountInfo() {
        currentUser?.reload()

        val newAccountInfo = AccountInfo.newInstance(currentUser)
        // Listeners fire only when a field actually differs, so repeated polls with no change stay
        // silent.
        if (newAccountInfo != accountInfo) {
            accountInfo = newAccountInfo

            notifyAccountStateListeners()
        }
    }

    // Timer

    internal fun startOrStopValidationTimerIfNeeded(forceRetry: Boolean) {
        // For a guest, or a signed-in usable account without `forceRetry`, the timer stops.
        // `forceRetry` on a signed-in account sets three forced ticks and starts it, and a
        // signed-in unusable account starts it without forced ticks.
        if(isSignedIn && (forceRetry || !isAvailable)) {
            if (forceRetry) {
                forceValidation = VALIDATION_RETRY_COUNT
            }

            startValidationTimer()
            return
        }

        stopValidationTimer()
    }

    private fun startValidationTimer() {
        // Returns early if a handler already exists, so a running poll is neither restarted nor
        // refreshed immediately, even though the caller may already have changed
        // `forceValidation`.
        if (validationHandler != null) return

        // Refreshes once right away; the first repeated check comes one interval later on the main
        // thread.
        updateAccountInfo()
        validationHandler = Handler(Looper.getMainLooper())

        validationHandler?.postDelayed(validationRunnable, requestDuration)
    }

    private fun stopValidationTimer() {
        // Removing pending callbacks and then clearing the handler lets a later
        // `startValidationTimer` create a fresh one.
        validationHandler?.removeCallbacks(validationRunnable)
        validationHandler = null
    }
}
