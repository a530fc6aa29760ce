/*
 * Drives one email-and-password account form: sign-up, sign-in, changing the email, password or
 * display name, or sending a password reset mail. The request code in the launch intent picks the
 * form. onCreate creates the EditTexts and the row list that a MiscRecyclerAdapter shows. Each
 * action method checks its input first; a failure stores an error string and rebuilds the rows so
 * an alert row appears. Input that passes shows a touch-blocking progress overlay and calls
 * FirebaseAuth, and completion handlers either show errors or a message dialog whose integer tag
 * chooses how finishWithResult ends the screen.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.UserProfileChangeRequest
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager.FirebaseErrorCode
import jp.co.dorrivex.hobonichiapp.account.AccountManager.PasswordDialogFragment.RetryType
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp

/**
 * Field texts, the focused field and its selection survive recreation through the state-delegated
 * properties, which onSaveInstanceState fills and restoreInstanceState reads back.
 */
class EmailAndPasswordActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {
    /**
     * A non-null value makes setupItems insert an alert row under the matching field. These are
     * plain properties, so errors are not kept across recreation.
     */
    private var errorName: String? = null
    private var errorEmail: String? = null
    private var errorPassword: String? = null

    /**
     * Assigned near the end of onCreate; reload and the row click handler must not run before
     * that.
     */
    private lateinit var recyclerAdapter: MiscRecyclerAdapter

    private var recyclerView: RecyclerView? = null

    private var progressBackground: View? = null
    private var progressBar: ProgressBar? = null

    /**
     * Created by setupEditTexts only for the fields the current type uses; the others stay null.
     */
    internal var nameEditText: EditText? = null
    internal var emailEditText: EditText? = null
    internal var passwordEditText1: EditText? = null
    internal var passwordEditText2: EditText? = null

    /**
     * Null on a first launch. After recreation these hold the values captured in
     * onSaveInstanceState, which setupEditTexts copies back into the new views.
     */
    private var editingName: String? by state(null)
    private var editingEmail: String? by state(null)
    private var editingPassword1: String? by state(null)
    private var editingPassword2: String? by state(null)
    /**
     * Which field had focus and, below, its selection bounds; null index means no field is focused
     * on restore.
     */
    private var editingIndex: EditTextType? by state(null)
    private var editingStart: Int? by state(null)
    private var editingEnd: Int? by state(null)

    /**
     * Set from the launch intent in onCreate before any UI is built, because setupEditTexts and
     * setupItems both branch on it.
     */
    var type: DorrivexApp.RequestCode = DorrivexApp.RequestCode.NONE

    private enum class EditTextType {
        NAME,
        EMAIL,
        PASSWORD,
        PASSWORD_CONFIRMATION
    }
    /**
     * Selects which of the three error strings setErrorAndReload fills, and so under which field
     * the alert row appears.
     */
    internal enum class ErrorType {
        NAME,
        EMAIL,
        PASSWORD
    }
    /**
     * rawValue travels through the message dialog as a plain Int and comes back to
     * onMessageDialogFragmentComplete, which maps it to a result.
     */
    enum class MessageDialogType(val rawValue: Int) {
        REGISTRATION(1),
        CHANGE_EMAIL(2),
        RESET_PASSWORD_SUCCEEDED(3),
        RESET_PASSWORD_FAILED(4)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setupEditTexts, which reads the restored editing values to refill the
        // fields.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_account_recycler_view)
        CommonUI.changeStatusBarColor(this, window)

        // An extra matching no RequestCode value makes single throw NoSuchElementException; a
        // missing extra falls back to NONE.
        type = DorrivexApp.RequestCode.values().single { it.rawValue == intent.getIntExtra(TYPE, DorrivexApp.RequestCode.NONE.rawValue) }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        this.recyclerView = recyclerView
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The flag only changes the email hint: true selects the registered-email hint, so of the
        // email forms sign-in and reset get it, while registration and change-email get the plain
        // one.
        val needsInputCurrentPassword = when (type) {
            DorrivexApp.RequestCode.REGISTRATION -> {
                toolbar.setTitle(R.string.login_title_sign_up)
                false
            }
            DorrivexApp.RequestCode.SIGN_IN -> {
                toolbar.setTitle(R.string.login_title_sign_in)
                true
            }
            DorrivexApp.RequestCode.CHANGE_EMAIL -> {
                toolbar.setTitle(R.string.login_title_update_email)
                false
            }
            DorrivexApp.RequestCode.CHANGE_PASSWORD -> {
                toolbar.setTitle(R.string.login_title_update_password)
                true
            }
            DorrivexApp.RequestCode.RESET_PASSWORD -> {
                toolbar.setTitle(R.string.login_title_reset_password)
                true
            }
            DorrivexApp.RequestCode.CHANGE_NAME -> {
                toolbar.setTitle(R.string.login_title_update_name)
                true
            }
            else -> {
                toolbar.setTitle(null)
                true
            }
        }

        toolbar.setNavigationIcon(R.drawable.go_back)
        toolbar.setNavigationOnClickListener { finish() }

        setupEditTexts(needsInputCurrentPassword = needsInputCurrentPassword)

        progressBackground = findViewById(R.id.progress_background)
        progressBar = findViewById(R.id.progress)
        // The progress overlay swallows touches while it is shown.
        progressBackground?.setOnTouchListener { _, _ -> true }

        // Tapping an EDIT_TEXT row focuses its field even when the tap lands outside it. This
        // relies on the row view being a LinearLayout whose first child is the EditText.
        recyclerAdapter = MiscRecyclerAdapter(this, setupItems(), { view, index, _ ->
            if (recyclerAdapter.items[index].type == MiscItem.Type.EDIT_TEXT.rawValue) {
                val container = view as LinearLayout

                val editText = container.getChildAt(0) as EditText
                editText.isActivated = true
                editText.requestFocus()
            }
        }, EmailAndPasswordMiscItemUtil(this))
        this.recyclerView!!.adapter = recyclerAdapter

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        this.recyclerView!!.layoutManager = layoutManager
    }

    /**
     * Copies live text, focus and selection into the delegated properties, and only then calls
     * saveInstanceState. Called in the other order, the Bundle would get the previous values.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        editingName = nameEditText?.text.toString()
        editingEmail = emailEditText?.text.toString()
        editingPassword1 = passwordEditText1?.text.toString()
        editingPassword2 = passwordEditText2?.text.toString()

        // Checked in field order, so at most one field is recorded; with none focused the
        // selection is stored as 0 to 0.
        var indexAndEditText: Pair<EditTextType, EditText>? = null
        if (nameEditText?.isFocused == true) {
            indexAndEditText = EditTextType.NAME to nameEditText!!
        } else if (emailEditText?.isFocused == true) {
            indexAndEditText = EditTextType.EMAIL to emailEditText!!
        } else if (passwordEditText1?.isFocused == true) {
            indexAndEditText = EditTextType.PASSWORD to passwordEditText1!!
        } else if (passwordEditText2?.isFocused == true) {
            indexAndEditText = EditTextType.PASSWORD_CONFIRMATION to passwordEditText2!!
        }
        editingIndex = indexAndEditText?.first
        if (indexAndEditText != null) {
            editingStart = indexAndEditText.second.selectionStart
            editingEnd = indexAndEditText.second.selectionEnd
        } else {
            editingStart = 0
            editingEnd = 0
        }

        saveInstanceState(outState)
    }

    /**
     * A sign-in result always reports needsSignOut false with RESULT_OK; otherwise RESULT_CANCELED
     * carries the caller's flag. The result intent also replaces this activity's intent before
     * finishing.
     */
    internal fun finishWithResult(signIn: Boolean, needsSignOut: Boolean) {
        if (signIn) {
            resultIntent(false).also {
                intent = it
                setResult(Activity.RESULT_OK, it)
            }
        } else {
            resultIntent(needsSignOut).also {
                intent = it
                setResult(Activity.RESULT_CANCELED, it)
            }
        }

        finish()
    }

    /**
     * Builds the fields in row order, then restores focus and selection. Because a field is built
     * only for types that show it, a saved index pointing at an absent field is skipped by the
     * null check.
     */
    private fun setupEditTexts(needsInputCurrentPassword: Boolean) {
        fun makeEditText(type: EditTextType, needsInputCurrentPassword: Boolean): EditText {
            val editText = EditText(this)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(16, 13, 16, 14)
            editText.layoutParams = params
            editText.textSize = 17f

            // NO_SUGGESTIONS keeps the keyboard from offering completions; the email and password
            // branches OR their variation into this base and set the input type again.
            var inputType = InputType.TYPE_CLASS_TEXT
            inputType = inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            editText.inputType = inputType
            when (type) {
                EditTextType.NAME -> {
                    editText.setHint(R.string.login_input_name)
                }
                EditTextType.EMAIL -> {
                    inputType = inputType or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    editText.inputType = inputType
                    if (needsInputCurrentPassword) {
                        editText.setHint(R.string.login_input_registered_email)
                    } else {
                        editText.setHint(R.string.login_input_email)
                    }
                }
                EditTextType.PASSWORD, EditTextType.PASSWORD_CONFIRMATION -> {
                    inputType = inputType or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    editText.inputType = inputType
                    if (type == EditTextType.PASSWORD_CONFIRMATION) {
                        editText.setHint(R.string.login_input_again)
                    } else {
                        editText.setHint(R.string.login_6_chars_or_more)
                    }
                }
            }
            return editText
        }

        // Restores the saved selection of a field.
        fun selectRange(editText: EditText, start: Int?, end: Int?) {
            if (start != null && end != null) {
                editText.setSelection(start, end)
            }
        }

        // On a first launch the name is prefilled with the account's display name, with the cursor
        // at its end and focus on the field. For a four-character name, start and end both become
        // 4. After recreation editingName is non-null, so the saved text and focus win.
        fun setupName(): EditText {
            if (editingName == null) {
                editingName = AccountManager.displayName?: ""
                editingStart = editingName!!.length
                editingEnd = editingStart
                editingIndex = EditTextType.NAME
            }
            return makeEditText(EditTextType.NAME, needsInputCurrentPassword = false).also {
                it.setText(editingName)
                nameEditText = it
            }
        }
        fun setupEmail(): EditText {
            return makeEditText(EditTextType.EMAIL, needsInputCurrentPassword).also {
                it.setText(editingEmail)
                emailEditText = it
            }
        }
        fun setupPassword1(): EditText {
            return makeEditText(EditTextType.PASSWORD, needsInputCurrentPassword = false).also {
                it.setText(editingPassword1)
                passwordEditText1 = it
            }
        }
        fun setupPassword2(): EditText {
            return makeEditText(EditTextType.PASSWORD_CONFIRMATION, needsInputCurrentPassword = false).also {
                it.setText(editingPassword2)
                passwordEditText2 = it
            }
        }

        // Each branch yields its last-built field, so the bottom field of the form gets the Done
        // keyboard action; NONE and other types build nothing.
        val lastEditText = when (type) {
            DorrivexApp.RequestCode.REGISTRATION -> {
                setupName()
                setupEmail()
                setupPassword1()
                setupPassword2()
            }
            DorrivexApp.RequestCode.SIGN_IN -> {
                setupEmail()
                setupPassword1()
            }
            DorrivexApp.RequestCode.CHANGE_EMAIL -> {
                setupEmail()
            }
            DorrivexApp.RequestCode.CHANGE_PASSWORD -> {
                setupPassword1()
                setupPassword2()
            }
            DorrivexApp.RequestCode.RESET_PASSWORD -> {
                setupEmail()
            }
            DorrivexApp.RequestCode.CHANGE_NAME -> {
                setupName()
            }
            else -> {
                null
            }
        }
        lastEditText?.imeOptions = EditorInfo.IME_ACTION_DONE

        // Focus is requested before setting the selection so the restored cursor lands in the
        // field that has focus.
        editingIndex?.let {
            val editText = when (it) {
                EditTextType.NAME -> nameEditText
                EditTextType.EMAIL -> emailEditText
                EditTextType.PASSWORD -> passwordEditText1
                EditTextType.PASSWORD_CONFIRMATION -> passwordEditText2
            }
            editText?.let {
                it.requestFocus()
                selectRange(it, editingStart, editingEnd)
            }
        }
    }

    /**
     * Rebuilt from scratch on every reload. Alert rows are inserted only for set errors, right
     * after the field or password pair they describe, so row positions shift as errors come and
     * go. The desc constants tag each EDIT_TEXT row with its field, and RESET_PASSWORD tags the
     * sign-in screen's secondary button.
     */
    private fun setupItems(): List<MiscItem> {
        val headerWhite = MiscItem.Type.HEADER_WHITE.rawValue
        val headerWhiteNoTitle = MiscItem.Type.HEADER_WHITE_NO_TITLE.rawValue
        val editText = MiscItem.Type.EDIT_TEXT.rawValue
        val alertText = MiscItem.Type.ALERT_TEXT.rawValue
        val button = MiscItem.Type.BUTTON.rawValue
        val buttonNegative = MiscItem.Type.BUTTON_NEGATIVE.rawValue

        val items = mutableListOf<MiscItem>()
        when (type) {
            DorrivexApp.RequestCode.REGISTRATION -> {
                items.add(MiscItem(headerWhite, getString(R.string.login_name)))
                items.add(MiscItem(editText, desc = NAME_EDIT_TEXT))
                errorName
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhite, getString(R.string.login_email)))
                items.add(MiscItem(editText, desc = EMAIL_EDIT_TEXT))
                errorEmail
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhite, getString(R.string.login_password)))
                items.add(MiscItem(editText, desc = PASSWORD1_EDIT_TEXT))
                items.add(MiscItem(editText, desc = PASSWORD2_EDIT_TEXT))
                errorPassword
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhiteNoTitle))
                items.add(MiscItem(button, title = getString(R.string.button_sign_up)))
            }
            DorrivexApp.RequestCode.SIGN_IN -> {
                items.add(MiscItem(headerWhite, getString(R.string.login_email)))
                items.add(MiscItem(editText, desc = EMAIL_EDIT_TEXT))
                errorEmail
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhite, getString(R.string.login_password)))
                items.add(MiscItem(editText, desc = PASSWORD1_EDIT_TEXT))
                errorPassword
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhiteNoTitle))
                items.add(MiscItem(button, title = getString(R.string.button_sign_in)))
                items.add(MiscItem(headerWhiteNoTitle))
                items.add(MiscItem(buttonNegative, title = getString(R.string.button_go_to_reset_password), desc = RESET_PASSWORD))
            }
            DorrivexApp.RequestCode.CHANGE_EMAIL -> {
                items.add(MiscItem(headerWhite, getString(R.string.login_new_email)))
                items.add(MiscItem(editText, desc = EMAIL_EDIT_TEXT))
                errorEmail
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhiteNoTitle))
                items.add(MiscItem(button, title = getString(R.string.button_update_email)))
            }
            DorrivexApp.RequestCode.CHANGE_PASSWORD -> {
                items.add(MiscItem(headerWhite, getString(R.string.login_new_password)))
                items.add(MiscItem(editText, desc = PASSWORD1_EDIT_TEXT))
                items.add(MiscItem(editText, desc = PASSWORD2_EDIT_TEXT))
                errorPassword
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhiteNoTitle))
                items.add(MiscItem(button, title = getString(R.string.button_update_password)))
            }
            DorrivexApp.RequestCode.RESET_PASSWORD -> {
                items.add(MiscItem(headerWhite, getString(R.string.login_email)))
                items.add(MiscItem(editText, desc = EMAIL_EDIT_TEXT))
                errorEmail
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhiteNoTitle))
                items.add(MiscItem(button, title = getString(R.string.button_reset_password)))
            }
            DorrivexApp.RequestCode.CHANGE_NAME -> {
                items.add(MiscItem(headerWhite, getString(R.string.login_name)))
                items.add(MiscItem(editText, desc = NAME_EDIT_TEXT))
                errorName
                    ?.let { items.add(MiscItem(alertText, title = it)) }
                items.add(MiscItem(headerWhiteNoTitle))
                items.add(MiscItem(button, title = getString(R.string.button_update_name)))
            }
            else -> {}
        }
        return items.toList()
    }

    /**
     * Clears every error so a rebuilt list shows no alert rows.
     */
    private fun resetError() {
        errorName = null
        errorEmail = null
        errorPassword = null
    }

    /**
     * Clears the other errors first, so at most one alert row is visible after this call.
     */
    internal fun setErrorAndReload(type: ErrorType, message: String) {
        resetError()
        when (type) {
            ErrorType.NAME -> errorName = message
            ErrorType.EMAIL -> errorEmail = message
            ErrorType.PASSWORD -> errorPassword = message
        }
        reload()
    }

    internal fun setErrorAndReload(type: ErrorType, @StringRes messageId: Int) {
        resetError()
        when (type) {
            ErrorType.NAME -> errorName = getString(messageId)
            ErrorType.EMAIL -> errorEmail = getString(messageId)
            ErrorType.PASSWORD -> errorPassword = getString(messageId)
        }
        reload()
    }

    /**
     * Used by register and signIn, which collect several errors before checking. Returns true
     * after rebuilding the rows so the caller can stop before contacting the server.
     */
    private fun showErrorIfNeeded(): Boolean {
        if (errorName != null || errorEmail != null || errorPassword != null) {
            reload()
            return true
        }
        return false
    }

    /**
     * Uses the RecyclerView's window token; if the view is not set yet nothing happens.
     */
    private fun hideKeyboard() {
        recyclerView?.run {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun resetErrorAndHideKeyboard() {
        resetError()
        hideKeyboard()
    }

    /**
     * notifyDataSetChanged is used because inserted or removed alert rows move every following
     * position.
     */
    private fun reload() {
        recyclerAdapter.items = setupItems()
        recyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Unlike the single-field actions, all fields are checked at once so several alert rows can
     * show together. A name of exactly 18 characters passes; 19 is too long. The password check
     * only tests for emptiness and a match.
     */
    internal fun register(email: String, password1: String, password2: String, name: String) {
        resetErrorAndHideKeyboard()

        if (name.isEmpty()) {
            errorName = getString(R.string.message_input_name)
        } else if (name.length > MAX_NAME_LENGTH) {
            errorName = getString(R.string.message_name_too_long)
        }
        if (email.isEmpty()) {
            errorEmail = getString(R.string.message_input_email)
        }
        if (password1.isEmpty() || password2.isEmpty()) {
            errorPassword = getString(R.string.message_input_password)
        } else if (password1 != password2) {
            errorPassword = getString(R.string.message_passwords_do_not_match)
        }
        if (showErrorIfNeeded()) {
            return
        }

        val auth = FirebaseAuth.getInstance()
        // Errors were cleared at the start, so reloading here removes any alert rows left from an
        // earlier try before the request starts.
        reload()
        showProgress()
        // The listener gets the name because the account is created with only email and password.
        auth.createUserWithEmailAndPassword(email, password1)
            .addOnCompleteListener(RegisterResultListener(this, auth, name, email))
    }

    /**
     * Both fields are checked before returning, so an empty email and an empty password give two
     * alert rows.
     */
    internal fun signIn(email: String, password: String) {
        resetErrorAndHideKeyboard()

        if (email.isEmpty()) {
            errorEmail = getString(R.string.message_input_email)
        }
        if (password.isEmpty()) {
            errorPassword = getString(R.string.message_input_password)
        }
        if (showErrorIfNeeded()) {
            return
        }

        val auth = FirebaseAuth.getInstance()
        showProgress()
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(SignInCompletionListener(this, auth, email))
    }

    /**
     * Reached directly from the form and again from reAuthenticateAndRetry after re-authentication
     * succeeds. The update runs only when a user is signed in.
     */
    internal fun changeEmail(email: String) {
        resetErrorAndHideKeyboard()
        if (email.isEmpty()) {
            setErrorAndReload(ErrorType.EMAIL, R.string.message_input_email)
            return
        }

        reload()
        showProgress()
        val auth = FirebaseAuth.getInstance()
        auth.currentUser?.run {
            updateEmail(email)
                .addOnCompleteListener(ChangeEmailCompleteListener(this, this@EmailAndPasswordActivity, email))
        }
    }

    /**
     * Rejects an empty field first, then a mismatch, each producing a single alert under the
     * password pair.
     */
    internal fun changePassword(password1: String, password2: String) {
        resetErrorAndHideKeyboard()
        if (password1.isEmpty() || password2.isEmpty()) {
            setErrorAndReload(ErrorType.PASSWORD, R.string.message_input_password)
            return
        } else if (password1 != password2) {
            setErrorAndReload(ErrorType.PASSWORD, R.string.message_passwords_do_not_match)
            return
        }

        reload()
        changePassword(password1)
    }

    /**
     * Sends without the confirmation check; callers are the validated overload and
     * reAuthenticateAndRetry, which passes the value that was checked before.
     */
    private fun changePassword(password: String) {
        showProgress()
        FirebaseAuth.getInstance().currentUser?.run {
            updatePassword(password)
                .addOnCompleteListener(ChangePasswordCompleteListener(this@EmailAndPasswordActivity, password))
        }
    }

    internal fun resetPassword(email: String) {
        resetErrorAndHideKeyboard()
        if (email.isEmpty()) {
            setErrorAndReload(ErrorType.EMAIL, R.string.message_input_email)
            return
        }

        reload()
        showProgress()
        // The isFinishing check drops results that arrive after the screen started closing, so no
        // dialog or row update targets it.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener { task ->
            if (isFinishing) {
                return@addOnCompleteListener
            }

            hideProgress()
            if (task.isSuccessful) {
                showMessageWithId(
                    R.string.message_sent_email_title,
                    R.string.message_reset_password_succeeded,
                    R.string.button_go_back,
                    MessageDialogType.RESET_PASSWORD_SUCCEEDED
                )
                return@addOnCompleteListener
            }

            val exception = task.exception
            // Checked in order: unknown account, malformed credentials, then AccountManager's own
            // invalid-email test. Only a failure matching none of them shows the failure dialog,
            // which closes the screen with RESULT_CANCELED.
            when {
                exception is FirebaseAuthInvalidUserException -> {
                    setErrorAndReload(ErrorType.EMAIL, R.string.message_account_not_found)
                }
                exception is FirebaseAuthInvalidCredentialsException -> {
                    setErrorAndReload(ErrorType.EMAIL, R.string.message_invalid_email)
                }
                AccountManager.isInvalidEmail(task.exception) -> {
                    setErrorAndReload(ErrorType.EMAIL, R.string.message_invalid_email)
                }
                else -> {
                    showMessageWithId(
                        null,
                        R.string.message_reset_password_failed,
                        R.string.button_go_back,
                        MessageDialogType.RESET_PASSWORD_FAILED
                    )
                }
            }
        }
    }

    internal fun changeName(name: String) {
        resetErrorAndHideKeyboard()
        if (name.isEmpty()) {
            setErrorAndReload(ErrorType.NAME, R.string.message_input_name)
            return
        } else if (name.length > MAX_NAME_LENGTH) {
            setErrorAndReload(ErrorType.NAME, R.string.message_name_too_long)
            return
        }

        reload()
        showProgress()
        FirebaseAuth.getInstance().currentUser?.run {
            val changeRequest = UserProfileChangeRequest.Builder().setDisplayName(name).build()
            updateProfile(changeRequest).addOnCompleteListener(ChangeNameCompleteListener(this@EmailAndPasswordActivity, name))
        }
    }

    /**
     * Called when the password prompt closes. A null password means nothing was entered, so
     * nothing is retried. A retry also needs a signed-in user with an email, which is used
     * together with the typed password as the credential.
     */
    internal fun onPasswordDialogFragmentComplete(retryType: RetryType?, password: String?, newValue: String?) {
        if (password == null) {
            return
        }
        when (retryType) {
            RetryType.CHANGE_EMAIL -> {
                newValue?.let { value ->
                    FirebaseAuth.getInstance().currentUser?.run {
                        email?.let { reAuthenticateAndRetry(it, password, RetryType.CHANGE_EMAIL, value) }
                    }
                }
            }
            RetryType.CHANGE_PASSWORD -> {
                newValue?.let { value ->
                    FirebaseAuth.getInstance().currentUser?.run {
                        email?.let { reAuthenticateAndRetry(it, password, RetryType.CHANGE_PASSWORD, value) }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Re-authenticates the current user, then replays the email or password change with the value
     * carried through the dialog. Other retry types do nothing on success.
     */
    private fun reAuthenticateAndRetry(email: String, password: String, retryType: RetryType, retryValue: String) {
        resetErrorAndHideKeyboard()

        val auth = FirebaseAuth.getInstance()
        val credential = EmailAuthProvider.getCredential(email, password)
        auth.currentUser?.run {
            showProgress()
            reauthenticate(credential).addOnCompleteListener { task ->
                if (isFinishing) {
                    return@addOnCompleteListener
                }

                hideProgress()
                if (task.isSuccessful) {
                    when (retryType) {
                        RetryType.CHANGE_EMAIL -> changeEmail(retryValue)
                        RetryType.CHANGE_PASSWORD -> changePassword(retryValue)
                        else -> {}
                    }
                    return@addOnCompleteListener
                }

                // Defaults to a generic failure; only an invalid-credentials exception whose error
                // code equals ERROR_WRONG_PASSWORD gets the wrong-password text.
                var message = getString(R.string.message_reauth_failed)
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    val e = task.exception as FirebaseAuthInvalidCredentialsException
                    if (e.errorCode == FirebaseErrorCode.ERROR_WRONG_PASSWORD.stringValue) {
                        message = getString(R.string.message_wrong_password)
                    }
                }
                CommonUI.showMessageWithString(supportFragmentManager, message)
            }
        }
    }

    /**
     * Always finishes with RESULT_CANCELED and passes through whether the caller should sign the
     * user out.
     */
    internal fun onTokenExpiredDialogFragmentComplete(needsSignOut: Boolean) {
        finishWithResult(false, needsSignOut)
    }

    /**
     * type.rawValue is handed to the dialog and returned to the callback, which routes it to
     * onMessageDialogFragmentComplete. Nothing is shown once the activity is finishing.
     */
    internal fun showMessageWithId(@StringRes titleId: Int?, @StringRes messageId: Int, @StringRes buttonId: Int?, type: MessageDialogType) {
        if (isFinishing) {
            return
        }
        CommonUI.showMessageWithId(supportFragmentManager, titleId, messageId, buttonId, type.rawValue) {
            onMessageDialogFragmentComplete(it)
        }
    }

    /**
     * The three success tags finish with RESULT_OK, RESET_PASSWORD_FAILED with RESULT_CANCELED; a
     * null or unknown tag leaves the screen open.
     */
    private fun onMessageDialogFragmentComplete(intData: Int?) {
        when (intData) {
            MessageDialogType.REGISTRATION.rawValue -> {
                finishWithResult(signIn = true, needsSignOut = false)
            }
            MessageDialogType.CHANGE_EMAIL.rawValue -> {
                finishWithResult(signIn = true, needsSignOut = false)
            }
            MessageDialogType.RESET_PASSWORD_SUCCEEDED.rawValue -> {
                finishWithResult(signIn = true, needsSignOut = false)
            }
            MessageDialogType.RESET_PASSWORD_FAILED.rawValue -> {
                finishWithResult(signIn = false, needsSignOut = false)
            }
        }
    }

    /**
     * The overlay's touch listener, set in onCreate, consumes input while it is visible.
     */
    private fun showProgress() {
        progressBackground?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
    }

    internal fun hideProgress() {
        progressBackground?.visibility = View.GONE
        progressBar?.visibility = View.GONE
    }

    companion object {
        /**
         * Compared against String.length, which counts UTF-16 units, by register and changeName.
         */
        const val MAX_NAME_LENGTH = 18

        /**
         * Intent extra holding the RequestCode raw value; written by intent and read in onCreate.
         */
        const val TYPE = "type"

        /**
         * Result extra telling the caller whether to sign out after this screen closes.
         */
        const val NEEDS_SIGN_OUT = "needs_sign_out"

        const val NAME_EDIT_TEXT = "name_edit_text"
        const val EMAIL_EDIT_TEXT = "email_edit_text"
        const val PASSWORD1_EDIT_TEXT = "password1_exit_text"
        const val PASSWORD2_EDIT_TEXT = "password2_exit_text"
        const val RESET_PASSWORD = "reset_password"

        /**
         * Creates the launch intent; the RequestCode passed here decides the title, fields and
         * actions onCreate sets up.
         */
        fun intent(context: Context, type: DorrivexApp.RequestCode): Intent {
            return Intent(context, EmailAndPasswordActivity::class.java).putExtra(TYPE, type.rawValue)
        }

        /**
         * Result payload used by finishWithResult for both RESULT_OK and RESULT_CANCELED.
         */
        fun resultIntent(needsSignOut: Boolean): Intent {
            return Intent().putExtra(NEEDS_SIGN_OUT, needsSignOut)
        }
    }
}
