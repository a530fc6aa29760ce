/*
 * Shows a sign-in or sign-up screen as a list of items and signs the user into Firebase Auth
 * through Apple, Facebook, Google, or a separate email-and-password screen. onCreate reads the
 * registration and guide flags from the launching Intent and builds the list with setupItems. It
 * then wires an item helper that picks the click handler, label string id and visibility for each
 * button by its index. Facebook and Google results become credentials passed to
 * signInWithCredential, Apple goes through Firebase's provider flow, and email results come back
 * through onActivityResult. Every successful path, and every explicit exit, ends in finishLogin,
 * which sets the result Intent and closes the screen.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.preferences.Preference

class LoginActivity : AppCompatActivity() {

    /**
     * Created in onCreate; Facebook login results only reach the registered callback because
     * onActivityResult forwards unmatched request codes to it.
     */
    private var fbCallbackManager : CallbackManager? = null
    /**
     * Used to start the Google sign-in Intent and handed to AccountManager.signOutProviders after
     * a failed Firebase sign-in; may stay null if creation returns null, in which case the Google
     * button does nothing.
     */
    internal var googleSignInClient : GoogleSignInClient? = null

    /**
     * Its items list is replaced whenever the user toggles between sign-in and sign-up, so
     * callbacks read it through the field rather than a captured copy.
     */
    internal var recyclerAdapter: MiscRecyclerAdapter? = null

    /**
     * Full-screen overlay shown together with the progress bar while a sign-in runs.
     */
    private var progressBackground: View? = null
    private var progressBar: ProgressBar? = null

    /**
     * True only when started through intentForGuide. It removes the back arrow, adds the "later"
     * button, makes the Back key report a cancel, and makes finishLogin set the guide preference.
     */
    private var isGuide = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_recycler_view)

        CommonUI.changeStatusBarColor(this, window)

        // Declared var because the GO_TO_ALTERNATIVE handler flips it. The helper callbacks below
        // capture this local, so after a flip the labels, the Apple visibility and the email
        // request code all follow the new mode.
        var isReg = this.intent.getBooleanExtra(IS_REGISTRATION, false)

        this.isGuide = this.intent.getBooleanExtra(IS_GUIDE, false)

        val recyclerView = findViewById(R.id.recycler_view) as RecyclerView
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        // In guide mode there is no navigation icon, so the way out is the SKIP button or the Back
        // key handled in onKeyDown.
        if (!this.isGuide) {
            toolbar.setNavigationIcon(R.drawable.go_back)
            toolbar.setNavigationOnClickListener {
                this.finishLogin(false)
            }
        }

        this.progressBackground = findViewById(R.id.progress_background)
        this.progressBar = findViewById(R.id.progress) as ProgressBar
        // Returning true consumes every touch on the overlay, so list buttons cannot be tapped
        // while progress is shown.
        this.progressBackground?.setOnTouchListener { _, _ ->
            true
        }

        this.fbCallbackManager = CallbackManager.Factory.create()
        val fbLoginManager = LoginManager.getInstance()
        // On success the Facebook access token becomes a Firebase credential. Email is passed as
        // null, so an account-collision error on this path ends in the generic failure message.
        // onCancel leaves the screen unchanged.
        fbLoginManager.registerCallback(this.fbCallbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                val accessToken = result.accessToken
                val credential = FacebookAuthProvider.getCredential(accessToken.token)
                this@LoginActivity.signInWithCredential(credential, null)
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
                // A result that arrives after the screen started finishing is dropped so no dialog
                // is shown on a closing Activity.
                if (this@LoginActivity.isFinishing) return

                val message = String.format(this@LoginActivity.getString(R.string.message_sign_in_with_sns_failed),
                        AccountManager.ProviderType.FACEBOOK.typeName())
                CommonUI.showMessageWithString(this@LoginActivity.supportFragmentManager, message)
            }
        })

        this.googleSignInClient = AccountManager.createGoogleSignInClient(this)

        // The second lambda is a no-op; all behaviour comes from the MiscItemUtil overrides.
        this.recyclerAdapter = MiscRecyclerAdapter(this, setupItems(isReg, toolbar), { _, _, _ ->
            // Do nothing.
        }, object : MiscRecyclerAdapter.ViewHolder.MiscItemUtil {
            override fun getOnClickListener(miscItem: MiscItem, holderIndex: Int) : View.OnClickListener? {

                // Plain button items are told apart by their desc tag, matched against the
                // companion's GO_TO_ALTERNATIVE and SKIP constants; other tags fall through to the
                // default listener.
                if (miscItem.type == MiscItem.Type.BUTTON.rawValue ||
                        miscItem.type == MiscItem.Type.BUTTON_NEGATIVE.rawValue ||
                        miscItem.type == MiscItem.Type.BUTTON_NEUTRAL.rawValue) {

                    when (miscItem.desc) {
                        // Flips the mode, rebuilds the items (which also retitles the toolbar) and
                        // redraws the whole list.
                        LoginActivity.GO_TO_ALTERNATIVE -> return View.OnClickListener {
                            this@LoginActivity.recyclerAdapter?.let {
                                isReg = !isReg
                                it.items = this@LoginActivity.setupItems(isReg, toolbar)
                                it.notifyDataSetChanged()
                            }
                        }
                        LoginActivity.SKIP -> return View.OnClickListener {
                            this@LoginActivity.finishLogin(false)
                        }
                    }
                    return super.getOnClickListener(miscItem, holderIndex)

                } else if (miscItem.type == MiscItem.Type.BUTTON_SIGN_IN.rawValue) {

                    // holderIndex picks the provider inside the sign-in item: 0 Apple, 1 Facebook,
                    // 2 Google, 3 email. Any other index falls back to the default listener.
                    when (holderIndex) {
                        0 -> return View.OnClickListener {
                            this@LoginActivity.signInWithApple()
                        }
                        1 -> return View.OnClickListener {
                            // The outcome arrives through onActivityResult, which forwards it to
                            // fbCallbackManager and then to the callback registered above.
                            fbLoginManager.logInWithReadPermissions(this@LoginActivity, listOf("public_profile"))
                        }
                        2 -> return View.OnClickListener {
                            this@LoginActivity.googleSignInClient?.let {
                                // The result comes back in onActivityResult under GOOGLE_SIGN_IN.
                                this@LoginActivity.startActivityForResult(it.signInIntent,
                                        DorrivexApp.RequestCode.GOOGLE_SIGN_IN.rawValue)
                            }
                        }
                        3 -> return View.OnClickListener {
                            // The request code is chosen at click time from the current mode. Both
                            // REGISTRATION and SIGN_IN results with RESULT_OK finish this screen
                            // as logged in.
                            val requestCode = if (isReg) DorrivexApp.RequestCode.REGISTRATION
                                    else DorrivexApp.RequestCode.SIGN_IN
                            val intent = EmailAndPasswordActivity.intent(this@LoginActivity, requestCode)
                            this@LoginActivity.startActivityForResult(intent, requestCode.rawValue)
                        }
                    }
                    return super.getOnClickListener(miscItem, holderIndex)

                } else {
                    return super.getOnClickListener(miscItem, holderIndex)
                }
            }

            // Returns the label string id for each provider button by mode; for example, index 2
            // in sign-up mode gives button_sign_up_google and in sign-in mode
            // button_sign_in_google.
            override fun getInt(miscItem: MiscItem, holderIndex: Int): Int? {

                if (miscItem.type == MiscItem.Type.BUTTON_SIGN_IN.rawValue) {

                    when (holderIndex) {
                        0 -> return if (isReg) R.string.button_sign_up_apple
                                else R.string.button_sign_in_apple
                        1 -> return if (isReg) R.string.button_sign_up_facebook
                                else R.string.button_sign_in_facebook
                        2 -> return if (isReg) R.string.button_sign_up_google
                                else R.string.button_sign_in_google
                        3 -> return if (isReg) R.string.button_sign_up_email
                                else R.string.button_sign_in_email
                    }
                    return super.getInt(miscItem, holderIndex)

                } else {

                    return super.getInt(miscItem, holderIndex)

                }
            }

            // For the sign-in item, only index 0 in registration mode is GONE. Every other index,
            // including ones past 3, is VISIBLE.
            override fun getVisibility(miscItem: MiscItem, holderIndex: Int): Int? {

                if (miscItem.type == MiscItem.Type.BUTTON_SIGN_IN.rawValue) {

                    if (holderIndex == 0 && isReg) {
                        // Sign in with Apple is hidden when registering.
                        return View.GONE
                    } else {
                        return View.VISIBLE
                    }
                } else {
                    return super.getVisibility(miscItem, holderIndex)
                }
            }
        })

        recyclerView.adapter = this.recyclerAdapter

        recyclerView.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results delivered while finishing are ignored, including Facebook ones, which then never
        // reach the callback.
        if (this.isFinishing) return

        if (requestCode == DorrivexApp.RequestCode.GOOGLE_SIGN_IN.rawValue) {

            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // When the task succeeds but yields no account, nothing happens and the screen stays
            // as it is. The account email is passed on so a collision error can look up the
            // existing provider.
            if (task.isSuccessful) {
                val account = task.result
                account?.let {
                    val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                    this.signInWithCredential(credential, account.email)
                }
            } else {
                val exception = task.exception
                if (exception is ApiException) {
                    // Status code of a sign-in cancelled by the user.
                    val CANCELED = 12501
                    // A user cancellation closes silently. Any other ApiException shows the Google
                    // failure message, and a non-ApiException failure shows nothing.
                    if (exception.statusCode != CANCELED) {
                        val message = String.format(this.getString(R.string.message_sign_in_with_sns_failed),
                                AccountManager.ProviderType.GOOGLE.typeName())
                        CommonUI.showMessageWithString(this.supportFragmentManager, message)
                    }
                }
            }
        } else if (requestCode == DorrivexApp.RequestCode.REGISTRATION.rawValue) {

            // Any other result code leaves this screen open so the user can choose again.
            if (resultCode == Activity.RESULT_OK) {
                this.finishLogin(true)
            }
        } else if (requestCode == DorrivexApp.RequestCode.SIGN_IN.rawValue) {

            if (resultCode == Activity.RESULT_OK) {
                this.finishLogin(true)
            }
        } else {

            // Every request code not matched above is forwarded to Facebook's callback manager.
            fbCallbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In guide mode Back reports a cancel through finishLogin. super is skipped, so the
        // default Back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.isGuide) {
            this.finishLogin(false)
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Builds the item list for a mode and, as a side effect, sets the toolbar title. Sign-up gives
     * sign-in buttons, a negative "go to sign in" button and an annotation message. Sign-in gives
     * sign-in buttons and a "go to sign up" button. Guide mode inserts a spacer header and a
     * "later" button, and a trailing header always ends the list, so sign-in in guide mode yields
     * 5 items.
     */
    internal fun setupItems(isReg: Boolean, toolBar: Toolbar): List<MiscItem> {

        val arrayList = ArrayList<MiscItem>()

        if (isReg) {

            toolBar.setTitle(R.string.login_title_sign_up)

            arrayList.add(MiscItem(MiscItem.Type.BUTTON_SIGN_IN.rawValue))

            arrayList.add(MiscItem(MiscItem.Type.BUTTON_NEGATIVE.rawValue,
                    this.getString(R.string.button_go_to_sign_in), LoginActivity.GO_TO_ALTERNATIVE))

            arrayList.add(MiscItem(MiscItem.Type.MESSAGE.rawValue,
                    this.getString(R.string.message_sign_up_annotation)))

        } else {

            toolBar.setTitle(R.string.login_title_sign_in)

            arrayList.add(MiscItem(MiscItem.Type.BUTTON_SIGN_IN.rawValue))

            arrayList.add(MiscItem(MiscItem.Type.BUTTON.rawValue,
                    this.getString(R.string.button_go_to_sign_up), LoginActivity.GO_TO_ALTERNATIVE))
        }

        if (this.isGuide) {
            arrayList.add(MiscItem(MiscItem.Type.HEADER_WHITE_NO_TITLE.rawValue))
            arrayList.add(MiscItem(MiscItem.Type.BUTTON_NEUTRAL.rawValue,
                    this.getString(R.string.button_later), LoginActivity.SKIP))
        }

        arrayList.add(MiscItem(MiscItem.Type.HEADER_WHITE_NO_TITLE.rawValue))

        // Returns a read-only copy so the adapter never holds the mutable builder list.
        return arrayList.toList()
    }

    /**
     * The result Intent carries true only when success is true. The guide preference is set on
     * either outcome, so leaving the guide by cancel also marks it as launched.
     */
    internal fun finishLogin(success: Boolean) {
        if (success) {
            this.setResult(Activity.RESULT_OK, LoginActivity.loginResultIntent(true))
        } else {
            this.setResult(Activity.RESULT_CANCELED, LoginActivity.loginResultIntent(false))
        }
        if (this.isGuide) {
            Preference.favoritesGuideOnceLaunched = true
        }
        this.finish()
    }

    /**
     * When Firebase already has a pending provider result, that task is awaited instead of
     * starting a new flow. Otherwise an apple.com provider is built, requesting the name scope
     * with a ja_JP locale. Both branches hide progress and then either finish as logged in or show
     * the generic failure message. Unlike signInWithCredential, they do not check isFinishing.
     */
    internal fun signInWithApple() {
        this.showProgress()

        val auth = FirebaseAuth.getInstance()
        val pendingResultTask = auth.pendingAuthResult
        if (pendingResultTask != null) {

            pendingResultTask
                    .addOnSuccessListener {
                        this@LoginActivity.hideProgress()
                        this@LoginActivity.finishLogin(true)
                    }
                    .addOnFailureListener {
                        this@LoginActivity.hideProgress()
                        CommonUI.showMessageWithId(this@LoginActivity.supportFragmentManager,
                                R.string.message_sign_in_failed)
                    }

        } else {

            val provider = OAuthProvider.newBuilder("apple.com")
            val requestedScopes = listOf("name")
            provider.setScopes(requestedScopes)
            provider.addCustomParameter("locale", "ja_JP")

            auth
                    .startActivityForSignInWithProvider(this, provider.build())
                    .addOnSuccessListener {
                        this@LoginActivity.hideProgress()
                        this@LoginActivity.finishLogin(true)
                    }
                    .addOnFailureListener {
                        this@LoginActivity.hideProgress()
                        CommonUI.showMessageWithId(this@LoginActivity.supportFragmentManager,
                                R.string.message_sign_in_failed)
                    }
        }
    }

    /**
     * email is used only when Firebase reports an account that already exists with a different
     * credential; without it that case shows the generic failure.
     */
    private fun signInWithCredential(credential: AuthCredential, email: String?) {
        this.showProgress()

        val auth = FirebaseAuth.getInstance()
        auth.signInWithCredential(credential)
                .addOnCompleteListener { task ->
                    // このActivityが既に終了処理中の場合は何もしない。
                    if (this@LoginActivity.isFinishing) return@addOnCompleteListener

                    this@LoginActivity.hideProgress()
                    if (task.isSuccessful) {
                        this@LoginActivity.finishLogin(true)
                    } else {
                        // Provider sessions are signed out via AccountManager on every failure,
                        // before the error is classified.
                        AccountManager.signOutProviders(this@LoginActivity.googleSignInClient)

                        val exception = task.exception
                        val supportFragmentManager = this@LoginActivity.supportFragmentManager
                        // Disabled and not-found users get their own messages; any other
                        // invalid-user code gets the generic one.
                        if (exception is FirebaseAuthInvalidUserException) {
                            val errorCode = exception.errorCode

                            if (errorCode == AccountManager.FirebaseErrorCode.ERROR_USER_DISABLED.stringValue) {
                                CommonUI.showMessageWithId(supportFragmentManager, R.string.message_account_disabled)
                            } else if (errorCode == AccountManager.FirebaseErrorCode.ERROR_USER_NOT_FOUND.stringValue) {
                                CommonUI.showMessageWithId(supportFragmentManager, R.string.message_account_not_found)
                            } else {
                                CommonUI.showMessageWithId(supportFragmentManager, R.string.message_sign_in_failed)
                            }

                        } else if (exception is FirebaseAuthUserCollisionException) {
                            val errorCode = exception.errorCode

                            if (errorCode == AccountManager.FirebaseErrorCode.ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL.stringValue) {
                                if (email != null) {
                                    // Looks up the sign-in methods already tied to this email and
                                    // maps the first one to a provider type. Its display name
                                    // fills both placeholders of the message. A null result or
                                    // method list shows the create-user failure message.
                                    auth.fetchSignInMethodsForEmail(email).addOnCompleteListener { methodsTask ->
                                        val result = methodsTask.result
                                        val alreadyExistingProviderId = result?.signInMethods?.first()
                                        if (alreadyExistingProviderId == null) {
                                            CommonUI.showMessageWithId(supportFragmentManager,
                                                    R.string.message_create_user_failed)
                                        } else {
                                            val providerTypeName = AccountManager.ProviderType.getTypeOf(alreadyExistingProviderId).typeName()
                                            val message = String.format(this@LoginActivity.getString(
                                                    R.string.message_email_in_use_by_provider), providerTypeName, providerTypeName)
                                            CommonUI.showMessageWithString(supportFragmentManager, message)
                                        }
                                    }
                                } else {
                                    CommonUI.showMessageWithId(supportFragmentManager, R.string.message_sign_in_failed)
                                }

                            }
                        } else {
                            CommonUI.showMessageWithId(supportFragmentManager, R.string.message_sign_in_failed)
                        }
                    }
                }
    }

    /**
     * Shown before any asynchronous sign-in starts; hideProgress reverses both views.
     */
    private fun showProgress() {
        this.progressBackground?.visibility = View.VISIBLE
        this.progressBar?.visibility = View.VISIBLE
    }

    internal fun hideProgress() {
        this.progressBackground?.visibility = View.GONE
        this.progressBar?.visibility = View.GONE
    }

    companion object {
        /**
         * Extra key for the boolean in the result Intent; the value is true only when set by
         * finishLogin(true).
         */
        private const val LOGIN_FINISHED_KEY: String = "LoginActivity.finished"

        fun loginResultIntent(isLoggedIn: Boolean): Intent {
            return Intent().putExtra(LoginActivity.LOGIN_FINISHED_KEY, isLoggedIn)
        }

        private const val IS_REGISTRATION: String = "is_registration"
        /**
         * Starts the screen outside guide mode, so IS_GUIDE is absent and reads as false.
         */
        fun intent(context: Context, isRegistration: Boolean): Intent {
            return Intent(context, LoginActivity::class.java)
                    .putExtra(LoginActivity.IS_REGISTRATION, isRegistration)
        }

        private const val IS_GUIDE: String = "is_guide"
        /**
         * Same as intent but also sets IS_GUIDE, enabling the guide behaviour.
         */
        fun intentForGuide(context: Context, isRegistration: Boolean): Intent {
            return Intent(context, LoginActivity::class.java)
                    .putExtra(LoginActivity.IS_REGISTRATION, isRegistration)
                    .putExtra(LoginActivity.IS_GUIDE, true)
        }

        /**
         * desc tags stored on plain button items in setupItems and matched in getOnClickListener.
         */
        private const val GO_TO_ALTERNATIVE = "go_to_alternative"

        private const val SKIP = "skip"
    }
}
