/*
 * Shows the signed-in account's settings as a list of MiscItem rows and runs the account actions
 * behind its buttons through Firebase Authentication. onCreateView builds the rows with makeItems
 * and plugs a click, icon and label helper into MiscRecyclerAdapter. onViewCreated registers a
 * listener so that any AccountManager state change rebuilds the rows through updateView, and
 * onDestroyView removes that listener. Button rows carry an action key in desc: sign-out, password
 * reset, verification mail and deletion go through ConfirmDialogFragment first, while edits open
 * EmailAndPasswordActivity for a result. Account deletion clears all bookmarks, then
 * re-authenticates by provider, then deletes the Firebase user, with a touch-blocking progress
 * overlay around the requests.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.getIntArgument
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.main.MainActivity

/**
 * The rows depend on AccountManager being signed in. When it is not, makeItems returns no rows and
 * the guide view with its sign-up and sign-in buttons is shown instead.
 */
class AccountFragment: RxFragment() {
  companion object {
    /**
     * These are the action keys stored in a button MiscItem's desc. getOnClickListener matches
     * desc against them to choose what the row does.
     */
    const val SIGN_OUT = "sign_out"
    const val RESET_PASSWORD = "reset_password"
    const val RESEND_MAIL = "resend_mail"
    const val DELETE_ACCOUNT = "delete_account"
    const val CHANGE_NAME = "change_name"
    const val CHANGE_MAIL = "change_mail"
    const val CHANGE_PASSWORD = "change_password"

    /**
     * Takes no arguments, so every instance starts with providerType GUEST until makeItems copies
     * the provider from AccountManager.
     */
    fun getInstance(): AccountFragment {
      return AccountFragment()
    }
  }

  // アカウント情報
  var providerType: AccountManager.ProviderType = AccountManager.ProviderType.GUEST

  // リスト
  private lateinit var recyclerAdapter: MiscRecyclerAdapter

  // プログレス
  private var progressBackground: View? = null
  /**
   * This is the spinner of the overlay. showProgress and hideProgress always toggle it together
   * with progressBackground.
   */
  private var progressBar: ProgressBar? = null

  // ガイドビュー
  private var guideView: LinearLayout? = null

  // Google
  internal var googleSignInClient: GoogleSignInClient? = null

  // 状態通知
  private val accountStateListener = object: AccountManager.AccountStateListener {
    // Rebuilds guide visibility and all rows whenever AccountManager reports a change. It is
    // active only between onViewCreated and onDestroyView.
    override fun onAccountStateChanged() {
      updateView()
    }
  }

  /**
   * A null activity, as on a detached fragment, yields false rather than true.
   */
  internal val isFinishing: Boolean
    get() = activity?.isFinishing == true

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment and wire up a recycler adapter for the RecyclerView
    val rootView = inflater.inflate(R.layout.activity_account_recycler_view, container, false)
    // inflate is called with attachToRoot false, so the view is returned to the framework below
    // rather than added to container here.
    rootView?.let { rv ->
      // RecyclerView
      val recyclerView = rv.findViewById<RecyclerView>(R.id.recycler_view)

      // Toolbar
      val toolbar = rv.findViewById<Toolbar>(R.id.toolbar)
      toolbar.setTitle(R.string.account_title)

      // GuideView
      guideView = rv.findViewById(R.id.guide_view)
      // Sign-up passes true and sign-in passes false as the second argument to
      // AccountManager.launchLoginIfNeeded.
      rv.findViewById<Button>(R.id.sign_up_button).apply {
        setOnClickListener {
          AccountManager.launchLoginIfNeeded(activity, true)
        }
      }
      rv.findViewById<Button>(R.id.sign_in_button).apply {
        setOnClickListener {
          AccountManager.launchLoginIfNeeded(activity, false)
        }
      }

      // Progress
      progressBackground = rv.findViewById<View>(R.id.progress_background)?.apply {
        // Consumes every touch, so rows under the visible progress overlay can't be tapped while a
        // request runs.
        setOnTouchListener { _, _ ->
          true  // do nothing.
        }
      }
      progressBar = rv.findViewById<ProgressBar>(R.id.progress)

      // Adapters
      val viewHolderUtil = object: MiscRecyclerAdapter.ViewHolder.MiscItemUtil {
        // Each matched key returns its listener straight out of this method. A non-button row, a
        // null desc or an unknown key yields null, and the elvis below then falls back to the
        // adapter's default. Example: a BUTTON_NEGATIVE row with desc DELETE_ACCOUNT gets a
        // listener that asks for confirmation, then clears bookmarks and deletes the account.
        override fun getOnClickListener(item: MiscItem, index: Int): View.OnClickListener? {
          // ボタン項目の動作
          return item.run {
            when (type) {
              MiscItem.Type.BUTTON.rawValue,
              MiscItem.Type.BUTTON_NEUTRAL.rawValue,
              MiscItem.Type.BUTTON_NEGATIVE.rawValue -> desc?.let { title ->
                when (title) {
                  SIGN_OUT -> return View.OnClickListener {
                    // The action runs only from the dialog's positive button. Cancel simply
                    // dismisses the dialog.
                    presentConfirmDialog(ConfirmDialogType.SIGN_OUT) {
                      signOut()
                    }
                  }
                  RESET_PASSWORD -> return View.OnClickListener {
                    presentConfirmDialog(ConfirmDialogType.RESET_PASSWORD) {
                      resetPassword()
                    }
                  }
                  RESEND_MAIL -> return View.OnClickListener {
                    presentConfirmDialog(ConfirmDialogType.RESEND_EMAIL) {
                      resendVerificationEmail()
                    }
                  }
                  DELETE_ACCOUNT -> return View.OnClickListener {
                    presentConfirmDialog(ConfirmDialogType.DELETE_ACCOUNT) {
                      removeAllBookmarksAndDeleteAccount()
                    }
                  }
                  // Name, email and password edits open the edit screen with no confirmation.
                  // Their outcome comes back through onActivityResult.
                  CHANGE_NAME -> return View.OnClickListener {
                    changeEmailOrPassword(DorrivexApp.RequestCode.CHANGE_NAME)
                  }
                  CHANGE_MAIL -> return View.OnClickListener {
                    changeEmailOrPassword(DorrivexApp.RequestCode.CHANGE_EMAIL)
                  }
                  CHANGE_PASSWORD -> return View.OnClickListener {
                    changeEmailOrPassword(DorrivexApp.RequestCode.CHANGE_PASSWORD)
                  }
                }
                // Reached only for an unmatched key. This null lets the outer elvis pick the
                // default listener.
                null
              }
              else -> null
            }
          }
              ?: super.getOnClickListener(item, index)
        }

        // The account row shows the colour image when AccountManager.isAvailable is true and the
        // monochrome one otherwise. Other rows keep the adapter's default.
        override fun getInt(item: MiscItem, index: Int): Int? {
          // アバター
          if (item.type == MiscItem.Type.ACCOUNT.rawValue) {
            return if (AccountManager.isAvailable) {
              R.drawable.misc_saru_color
            } else {
              R.drawable.misc_saru_mono
            }
          }

          // 既定
          return super.getInt(item, index)
        }

        override fun getString(item: MiscItem, index: Int): String? {
          // アバター
          if (item.type == MiscItem.Type.ACCOUNT.rawValue) {
            // The account row's secondary text comes from the current provider's status string,
            // not from the item itself.
            return AccountManager.providerType.statusString()
          }

          // 既定
          return super.getString(item, index)
        }
      }
      // The adapter and layout manager are set only when an activity is attached. updateView later
      // assumes recyclerAdapter was assigned here.
      activity?.let { currentActivity ->
        updateGuideView()
        // Initial rows come from makeItems. The third argument is a handler that does nothing.
        recyclerAdapter = MiscRecyclerAdapter(currentActivity, makeItems(), { _, _, _ -> }, viewHolderUtil)
        recyclerView.adapter = recyclerAdapter
        val layoutManager = LinearLayoutManager(currentActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager

        // Google
        googleSignInClient = (activity as? MainActivity)?.googleSignInClient
      }
    }

    // return
    return rootView
  }

  /**
   * Registering after the view exists lets updateView touch recyclerAdapter and guideView from the
   * first notification.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    AccountManager.addAccountStateListener(accountStateListener)
  }

  /**
   * Handles results of the three edit screens started by changeEmailOrPassword. The request code
   * is the mode's rawValue.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // アカウント変更
    if (requestCode == DorrivexApp.RequestCode.CHANGE_NAME.rawValue ||
        requestCode == DorrivexApp.RequestCode.CHANGE_EMAIL.rawValue ||
        requestCode == DorrivexApp.RequestCode.CHANGE_PASSWORD.rawValue) {
      when (resultCode) {
        Activity.RESULT_OK -> {
          // Only a successful email change restarts validation. RESULT_OK for a name or password
          // change does nothing here.
          if (requestCode == DorrivexApp.RequestCode.CHANGE_EMAIL.rawValue) {
            // "ログイン用メールアドレス変更" の場合は確認を開始
            AccountManager.forceStartValidation()
          }
        }
        // A cancelled edit signs out only when the screen set the needs_sign_out extra to true. A
        // missing extra or null data counts as false.
        Activity.RESULT_CANCELED -> {
          // サインアウトが要求された場合
          if (data?.getBooleanExtra("needs_sign_out", false) == true) {
            signOut()
          }
        }
      }
    }
  }

  override fun onDestroyView() {
    // Removed before super, so no state change reaches updateView once the views are torn down.
    AccountManager.removeAccountStateListener(accountStateListener)
    super.onDestroyView()
  }

  /**
   * Builds rows top to bottom: header, account avatar row, provider-specific sections, then
   * sign-out and delete. Example: a verified EMAIL user gets the email header and address, then
   * four neutral buttons (name, email, password, reset), then sign-out and delete. An unverified
   * one also gets a warning and a verify button. An APPLE user gets only the name button before
   * sign-out. Other providers get just avatar, sign-out and delete.
   */
  private fun makeItems(): List<MiscItem> {
    // ヘルパー
    var rawType = MiscItem.Type.HEADER_WHITE.rawValue
    // Each local helper returns the raw type value that MiscItem uses for one kind of row.
    fun header_white_no_title(): Int { return MiscItem.Type.HEADER_WHITE_NO_TITLE.rawValue }
    fun section(): Int { return MiscItem.Type.SECTION_SEPARATOR.rawValue }
    fun separater(): Int { return MiscItem.Type.ROW_SEPARATOR.rawValue }
    fun text(): Int { return MiscItem.Type.TEXT.rawValue }
    fun alert_text(): Int { return MiscItem.Type.ALERT_TEXT.rawValue }
    fun button(): Int { return MiscItem.Type.BUTTON.rawValue }
    fun button_neutral(): Int { return MiscItem.Type.BUTTON_NEUTRAL.rawValue }
    fun button_negative(): Int { return MiscItem.Type.BUTTON_NEGATIVE.rawValue }
    fun account(): Int { return MiscItem.Type.ACCOUNT.rawValue }

    // ローカルリスト
    val locals = mutableListOf<MiscItem>()

    // ログイン済みのみ対象
    if (!AccountManager.isSignedIn) { return emptyList() }

    // アカウント情報
    //   providerType
    providerType = AccountManager.providerType
    //   name
    val name = AccountManager.displayName.let { name ->
      if (name.isNullOrEmpty()) {
        // A null or empty display name shows a placeholder string instead.
        getString(R.string.account_name_not_set)
      } else {
        name
      }
    }
    //   url
    val url = AccountManager.photoUrl?.toString()

    // 名前の項目は常時表示
    locals.add(MiscItem(header_white_no_title()))
    locals.add(MiscItem(section()))
    // The avatar row carries the display name and the photo URL, which is null when there is no
    // photo.
    locals.add(MiscItem(type = account(), title = name, url = url))  // avatar
    locals.add(MiscItem(section()))

    // メールアドレスで登録した場合のみ '確認メール送信' を表示する
    if (providerType == AccountManager.ProviderType.EMAIL) {
      //   email
      locals.add(MiscItem(rawType, getString(R.string.login_email)))
      locals.add(MiscItem(separater()))
      // Shows the login email under its header. The separator keeps header and address apart.
      locals.add(MiscItem(text(), AccountManager.email))

      // isAvailable
      if (!AccountManager.isAvailable) {
        // An unverified account gets a warning and a button whose RESEND_MAIL key leads to the
        // verification-mail confirmation.
        locals.add(MiscItem(separater()))
        locals.add(MiscItem(alert_text(), getString(R.string.message_verify_email_verify_now)))
        locals.add(MiscItem(button(), getString(R.string.button_verify_email), RESEND_MAIL))
        locals.add(MiscItem(header_white_no_title()))
      }
      locals.add(MiscItem(section()))

      // 名前やパスワードの変更
      locals.add(MiscItem(header_white_no_title()))
      // 名前
      locals.add(MiscItem(button_neutral(), getString(R.string.button_update_name), CHANGE_NAME))
      // メールアドレス
      locals.add(MiscItem(button_neutral(), getString(R.string.button_update_email), CHANGE_MAIL))
      // パスワード
      locals.add(MiscItem(button_neutral(), getString(R.string.button_update_password), CHANGE_PASSWORD))
      // パスワードリセット
      locals.add(MiscItem(button_neutral(), getString(R.string.button_reset_password), RESET_PASSWORD))
    } else if (providerType == AccountManager.ProviderType.APPLE) {
      // Apple accounts can change only the name. Email, password and reset rows are not added.
      locals.add(MiscItem(header_white_no_title()))
      // 名前
      locals.add(MiscItem(button_neutral(), getString(R.string.button_update_name), CHANGE_NAME))
    }

    //   signOut
    locals.add(MiscItem(header_white_no_title()))
    // Sign-out and delete rows are added for every signed-in provider, including any not matched
    // above.
    locals.add(MiscItem(button(), getString(R.string.button_sign_out), SIGN_OUT))
    locals.add(MiscItem(header_white_no_title()))

    //   delete account
    locals.add(MiscItem(button_negative(), getString(R.string.button_delete_account), DELETE_ACCOUNT))
    // Trailing header row after the delete button closes the list.
    locals.add(MiscItem(header_white_no_title()))

    // unmodifiable return
    return locals.toList()
  }

  /**
   * Returns early while the activity is finishing. The mode's rawValue is the request code, so
   * onActivityResult can tell which edit returned. This path is also used for CHANGE_NAME.
   */
  internal fun changeEmailOrPassword(mode: DorrivexApp.RequestCode) {
    if (isFinishing) { return }
    startActivityForResult(EmailAndPasswordActivity.intent(activity!!, mode), mode.rawValue)
  }

  /**
   * Shown only when not signed in, which is exactly when makeItems returns no rows.
   */
  private fun updateGuideView() {
    if (AccountManager.isSignedIn) {
      guideView?.visibility = View.GONE
    } else {
      guideView?.visibility = View.VISIBLE
    }
  }

  /**
   * Replaces the whole item list and redraws every row, so sign-in, provider and verification
   * changes all appear at once.
   */
  private fun updateView() {
    updateGuideView()

    val items = makeItems()
    recyclerAdapter.items = items
    recyclerAdapter.notifyDataSetChanged()
  }

  /**
   * Skipped while finishing. Nothing is shown if fragmentManager is null. The tag confirm_dialog
   * names the dialog in the fragment manager.
   */
  internal fun presentConfirmDialog(type: ConfirmDialogType, callback: () -> Unit) {
    if (isFinishing) { return }
    val fragment = ConfirmDialogFragment.newInstance(type, callback)
    fragmentManager?.let { fragment.show(it, "confirm_dialog") }
  }

  /**
   * rawValue is what the dialog stores in its arguments. NONE is the fallback when the argument is
   * absent.
   */
  enum class ConfirmDialogType(val rawValue: Int) {
    NONE(0),
    SIGN_OUT(1),
    RESET_PASSWORD(2),
    RESEND_EMAIL(3),
    DELETE_ACCOUNT(4)
  }

  // ConfirmDialogFragment
  class ConfirmDialogFragment : DialogFragment() {
    companion object {
      const val DIALOG_TYPE_KEY = "dialog_type"

      /**
       * Only the type goes into the arguments Bundle. The callback is held in a plain field.
       * isCancelable false means the dialog closes only through one of its buttons.
       */
      fun newInstance(type: ConfirmDialogType, callbackIn: (() -> Unit)?): ConfirmDialogFragment {
        return ConfirmDialogFragment().apply {
          arguments = Bundle().apply {
            putInt(DIALOG_TYPE_KEY, type.rawValue)
          }
          isCancelable = false
          callback = callbackIn
        }
      }
    }

    /**
     * Invoked by the positive button. If it is null, that button just dismisses.
     */
    var callback: (() -> Unit)? = null

    /**
     * Starts with Yes/No buttons and no title or message, then overrides them per type. NONE or an
     * unknown value yields an untitled Yes/No dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      val builder: AlertDialog.Builder

      // default
      @StringRes var titleResId: Int? = null
      @StringRes var messageResId: Int? = null
      @StringRes var positiveResId: Int? = R.string.button_yes
      @StringRes var negativeResId: Int? = R.string.button_no
      @StyleRes var styleResId: Int? = null

      // values by mode
      val rawValue = getIntArgument(DIALOG_TYPE_KEY, ConfirmDialogType.NONE.rawValue)
      when (rawValue) {
        ConfirmDialogType.SIGN_OUT.rawValue -> {
          titleResId = R.string.confirm_sign_out_message
          messageResId = null
          positiveResId = R.string.button_sign_out
          negativeResId = R.string.button_cancel
          // Sign-out and delete both use the theme for a positive action that is not recommended.
          // Reset and resend keep the default theme.
          styleResId = R.style.AlertDialogTheme_PositiveNotRecommended
        }
        ConfirmDialogType.RESET_PASSWORD.rawValue -> {
          titleResId = R.string.confirm_reset_password_title
          messageResId = R.string.confirm_reset_password_message
          positiveResId = R.string.button_send_email
          negativeResId = R.string.button_cancel
        }
        ConfirmDialogType.RESEND_EMAIL.rawValue -> {
          titleResId = R.string.confirm_verify_email_title
          messageResId = R.string.confirm_verify_email_message
          positiveResId = R.string.button_send_email
          negativeResId = R.string.button_cancel
        }
        ConfirmDialogType.DELETE_ACCOUNT.rawValue -> {
          titleResId = R.string.confirm_delete_account_title
          messageResId = R.string.confirm_delete_account_message
          positiveResId = R.string.button_delete_account
          negativeResId = R.string.button_cancel
          styleResId = R.style.AlertDialogTheme_PositiveNotRecommended
        }
      }

      // build dialog
      builder = if (styleResId == null) {
        AlertDialog.Builder(activity!!)
      } else {
        AlertDialog.Builder(activity!!, styleResId)
      }
      titleResId?.let { builder.setTitle(it) }
      messageResId?.let { builder.setMessage(it) }
      // Only the positive button runs the callback. The negative button's empty handler just
      // dismisses.
      positiveResId?.let { resId ->
        builder.setPositiveButton(resId) { _, _ ->
          callback?.invoke()
        }
      }
      negativeResId?.let { builder.setNegativeButton(it) { _, _ -> } }

      return builder.create()
    }
  }

  // Firebase Authentication methods

  internal fun signOut() {
    // Passes the possibly null Google client so AccountManager can sign out of Google too.
    AccountManager.signOut(googleSignInClient)
  }

  /**
   * Needs a current user with an email. Otherwise nothing happens and no progress is shown. On
   * completion, progress is hidden and then a success message, a token-expired dialog or a failure
   * message follows.
   */
  internal fun resetPassword() {
    // ユーザー情報
    val auth = FirebaseAuth.getInstance()
    auth.currentUser?.let {
      it.email?.let { email ->
        // progress
        showProgress()

        // パスワードリセットメール送信
        auth.sendPasswordResetEmail(email)
            .addOnCompleteListener { task ->
              // fragment finished ?
              if (isFinishing) { return@addOnCompleteListener }

              // progress
              hideProgress()

              // success ?
              if (task.isSuccessful) {
                CommonUI.showMessageWithId(fragmentManager, R.string.message_sent_email_title, R.string.message_reset_password_succeeded)
              } else {
                // For an expired token, the dialog's answer is passed to
                // onTokenExpiredDialogFragmentComplete, which may sign out.
                if (AccountManager.isTokenExpired(task.exception)) {
                  AccountManager.presentTokenExpiredDialog(fragmentManager!!) { _needsSignOut ->
                    onTokenExpiredDialogFragmentComplete(_needsSignOut)
                  }
                } else {
                  CommonUI.showMessageWithId(fragmentManager, R.string.message_reset_password_failed)
                }
              }
            }
      }
    }
  }

  /**
   * Sends the verification mail to the current user and reports the outcome the same way as
   * resetPassword. With no current user it does nothing.
   */
  internal fun resendVerificationEmail() {
    // ユーザー情報
    val auth = FirebaseAuth.getInstance()
    auth.currentUser?.let {
      // progress
      showProgress()

      // 確認メール送信
      it.sendEmailVerification()
          .addOnCompleteListener { task ->
            // fragment finished ?
            if (isFinishing) { return@addOnCompleteListener }

            // progress
            hideProgress()

            // success ?
            if (task.isSuccessful) {
              CommonUI.showMessageWithId(fragmentManager, R.string.message_sent_email_title, R.string.message_verify_email_succeeded)
            } else {
              if (AccountManager.isTokenExpired(task.exception)) {
                AccountManager.presentTokenExpiredDialog(fragmentManager!!) { _needsSignOut ->
                  onTokenExpiredDialogFragmentComplete(_needsSignOut)
                }
              } else {
                CommonUI.showMessageWithId(fragmentManager, R.string.message_verify_email_failed)
              }
            }
          }
    }
  }

  /**
   * Deletes the Firebase user without showing progress, and on success signs out of the provider
   * SDKs. On a recent-login error, EMAIL users get a password prompt that loops back through
   * onPasswordDialogFragmentComplete and reAuthenticateAndDeleteAccount to here, and other
   * providers get a failure message.
   */
  internal fun deleteAccount() {
    // ユーザー情報
    val auth = FirebaseAuth.getInstance()
    auth.currentUser?.let {
      it.delete()?.addOnCompleteListener { task ->
        // fragment finished ?
        if (isFinishing) { return@addOnCompleteListener }

        if (task.isSuccessful) {
          AccountManager.signOutProviders(googleSignInClient)
        } else {
          when (task.exception) {
            is FirebaseAuthRecentLoginRequiredException -> {
              when (providerType) {
                AccountManager.ProviderType.EMAIL -> {
                  AccountManager.presentReAuthenticationDialog(fragmentManager!!, AccountManager.PasswordDialogFragment.RetryType.DELETE_ACCOUNT, null) { _retryType, _password, _ ->
                    onPasswordDialogFragmentComplete(_retryType, _password)
                  }
                }
                else -> {
                  CommonUI.showMessageWithId(fragmentManager, R.string.message_delete_account_failed)
                }
              }
            }
            is FirebaseAuthInvalidUserException -> {
              // The user was disabled or already removed on the server side.
              CommonUI.showMessageWithId(fragmentManager, R.string.message_account_disabled_or_removed)
            }
            else -> {
              CommonUI.showMessageWithId(fragmentManager, R.string.message_delete_account_failed)
            }
          }
        }
      }
    }
  }

  /**
   * A null password ends here. Only DELETE_ACCOUNT retries are handled: an email credential is
   * built from the user's email and the entered password, then re-authentication is tried.
   */
  internal fun onPasswordDialogFragmentComplete(retryType: AccountManager.PasswordDialogFragment.RetryType, password: String?) {
    // password ?
    password ?: return

    when (retryType) {
      AccountManager.PasswordDialogFragment.RetryType.DELETE_ACCOUNT -> {
        val auth = FirebaseAuth.getInstance()
        auth.currentUser?.let {
          (it.email)?.let { email ->
            // Get auth credentials from the user for re-authentication.
            val credential = EmailAuthProvider.getCredential(email, password)
            reAuthenticateAndDeleteAccount(credential)
          }
        }
      }
      else -> {}
    }
  }

  /**
   * Re-authenticates the current user with the given credential and calls deleteAccount on
   * success. On failure it shows a generic message, or the wrong-password message when the
   * Firebase error code matches.
   */
  internal fun reAuthenticateAndDeleteAccount(credential: AuthCredential) {
    // ユーザー情報
    val auth = FirebaseAuth.getInstance()
    auth.currentUser?.let {
      // progress
      showProgress()

      // reauthenticate for Firebase
      it.reauthenticate(credential)
          .addOnCompleteListener { task ->
            // fragment finished ?
            if (isFinishing) { return@addOnCompleteListener }

            // progress
            hideProgress()

            // reauthenticate succeeded ?
            if (task.isSuccessful) {
              deleteAccount()
            } else {
              // auth error
              var errorMessage = getString(R.string.message_reauth_failed)
              // Only invalid-credential exceptions carry an error code to check. Any other failure
              // keeps the generic message.
              if (task.exception is FirebaseAuthInvalidCredentialsException) {
                task.exception!!.let { exception ->
                  val errorCode = (exception as FirebaseAuthInvalidCredentialsException).errorCode
                  if (errorCode == AccountManager.FirebaseErrorCode.ERROR_WRONG_PASSWORD.stringValue) {
                    errorMessage = getString(R.string.message_wrong_password)
                  }
                }
              }
              CommonUI.showMessageWithString(fragmentManager, errorMessage)
            }
          }
    }
  }

  /**
   * Clears all bookmarks on the io scheduler and observes on the main thread, bound to the
   * fragment's lifecycle. Only after the clear completes does it start provider-specific
   * re-authentication and deletion. The bookmarks stay removed whatever the later steps do.
   */
  internal fun removeAllBookmarksAndDeleteAccount() {
    DatabaseManager.removeAllBookmarksCompletable()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .bindToLifecycle(this)
        .apply { subscribe(object: DatabaseManager.BookmarkCompletableObserver() {
          override fun onComplete() {
            // The base observer's completion runs before re-authentication starts.
            super.onComplete()

            // re-authenticate and delete my account
            when (providerType) {
              // Runs the apple.com OAuth flow in the activity. Success deletes directly, because
              // that flow already re-authenticated the user, and failure shows the re-auth
              // message.
              AccountManager.ProviderType.APPLE -> {
                val auth = FirebaseAuth.getInstance()
                auth.currentUser?.let {
                  val provider = OAuthProvider.newBuilder("apple.com")
                  it.startActivityForReauthenticateWithProvider(activity!!, provider.build())
                      ?.addOnSuccessListener {
                        deleteAccount()
                      }
                      ?.addOnFailureListener {
                        CommonUI.showMessageWithString(fragmentManager, getString(R.string.message_reauth_failed))
                      }
                }
              }
              // Builds a credential from the Facebook SDK's current access token and goes through
              // the shared re-authenticate-then-delete path.
              AccountManager.ProviderType.FACEBOOK -> {
                val token = AccessToken.getCurrentAccessToken()
                val credential = FacebookAuthProvider.getCredential(token.token)
                reAuthenticateAndDeleteAccount(credential)
              }
              // Gets a fresh ID token by silent sign-in. Nothing further happens if the client is
              // null or silent sign-in fails.
              AccountManager.ProviderType.GOOGLE -> {
                googleSignInClient?.let {_client ->
                  _client.silentSignIn()
                      .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                          task.result?.let { account ->
                            val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                            reAuthenticateAndDeleteAccount(credential)
                          }
                        }
                      }
                }
              }
              // Email users must type their password. The dialog result flows into
              // onPasswordDialogFragmentComplete.
              AccountManager.ProviderType.EMAIL -> {
                AccountManager.presentReAuthenticationDialog(fragmentManager!!, AccountManager.PasswordDialogFragment.RetryType.DELETE_ACCOUNT, null) { _retryType, _password, _ ->
                  onPasswordDialogFragmentComplete(_retryType, _password)
                }
              }
              else -> {}
            }
          }
        })}
  }

  /**
   * Called with the token-expired dialog's answer. False leaves the session as it is.
   */
  internal fun onTokenExpiredDialogFragmentComplete(needsSignOut: Boolean) {
    if (needsSignOut) {
      signOut()
    }
  }

  /**
   * Covers the list with the touch-eating background and spinner.
   */
  private fun showProgress() {
    progressBackground?.visibility = View.VISIBLE
    progressBar?.visibility = View.VISIBLE
  }

  /**
   * Each async completion calls this after its finishing check, so the overlay stays up when the
   * activity is finishing.
   */
  internal fun hideProgress() {
    progressBackground?.visibility = View.GONE
    progressBar?.visibility = View.GONE
  }
}
