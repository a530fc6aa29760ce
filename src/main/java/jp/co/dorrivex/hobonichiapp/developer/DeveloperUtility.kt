/*
 * Shows a developer dialog where a URL is typed and opened in the app's web view screen, and
 * remembers the last opened URL in Preference so the next dialog starts with it. newInstance puts
 * that stored URL into the fragment arguments, and onCreateDialog copies it into the edit text.
 * While the user types, the text watcher keeps urlString and the positive button's enabled flag up
 * to date, with the flag kept in the arguments. onSaveInstanceState writes urlString back into the
 * arguments, so a recreated dialog gets back both the typed text and the button state.
 */
package jp.co.dorrivex.hobonichiapp.developer

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.getBooleanArgument
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

object DeveloperUtility {
    /**
     * Shows a fresh dialog on each call, seeded from the stored URL, under a fixed tag.
     */
    fun presentUrlOpener(fragmentManager: FragmentManager) {
        UrlOpenerDialogFragment.newInstance()
            .show(fragmentManager, "url_opener_dialog")
    }

    class UrlOpenerDialogFragment : DialogFragment() {
        /**
         * Mirrors the edit text's current contents so onSaveInstanceState can store them, and is
         * null when no URL was ever stored or typed.
         */
        private var urlString: String? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = requireActivity()

            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.developer_url_opener_view, null)
            val urlEditText = view.findViewById<EditText>(R.id.url_edit_text)

            // On first creation this is the URL from Preference, and after recreation it is the
            // text that onSaveInstanceState stored.
            val initialUrl = arguments?.getString(INITIAL_URL)
            urlString = initialUrl
            if (initialUrl != null) {
                // The text is set before the watcher is attached, so this does not change the
                // stored button flag.
                urlEditText.setText(initialUrl)
                // Puts the cursor after the last character, ready for appending.
                urlEditText.setSelection(initialUrl.length)
            }

            val alertDialogBuilder = AlertDialog.Builder(activity)
                .setView(view)
                .setMessage(R.string.dev_input_url)
                .setPositiveButton(R.string.button_open) { _, _ ->
                    // The typed URL is remembered as the next dialog's starting text.
                    val url = urlEditText.text.toString()
                    Preference.developerUrlOpenerUrl = url
                    // The opened page's result goes back to the hosting activity, not to this
                    // fragment.
                    WebViewManager.startWebViewActivityForResult(activity, url)
                }
                .setNegativeButton(R.string.button_cancel) { _, _ ->
                    dismiss()
                }

            val alertDialog = alertDialogBuilder.create()

            urlEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Forces the soft keyboard open once the field has focus.
                    alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }

            // Keeps the flag in the arguments as well as on the button, so the show listener can
            // restore it after recreation.
            val setPositiveButtonEnabled = { enabled: Boolean ->
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = enabled
                arguments?.putBoolean(POSITIVE_BUTTON_ENABLED_KEY, enabled)
                Unit
            }

            urlEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // An empty field disables Open, for example after the user deletes every
                    // character.
                    setPositiveButtonEnabled(!s.isNullOrEmpty())
                    urlString = s?.toString()
                }
            })

            alertDialog.setOnShowListener {
                // If no flag was ever stored, the button defaults to enabled, even when the
                // starting text is empty.
                val positiveButtonEnabled = getBooleanArgument(POSITIVE_BUTTON_ENABLED_KEY, true)
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = positiveButtonEnabled
            }

            return alertDialog
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)

            arguments?.putString(INITIAL_URL, urlString)
        }

        companion object {
            const val INITIAL_URL = "initial_url"
            const val POSITIVE_BUTTON_ENABLED_KEY = "positive_button_enabled"

            fun newInstance(): UrlOpenerDialogFragment {
                return UrlOpenerDialogFragment().apply {
                    arguments = Bundle().apply {
                        // If no URL is stored, this is null and the field starts empty.
                        putString(INITIAL_URL, Preference.developerUrlOpenerUrl)
                    }
                    // Back presses and outside taps do not close the dialog, so only its buttons
                    // can.
                    isCancelable = false
                }
            }
        }
    }
}
