/*
 * Shared UI helpers for the app: composing support and share intents, showing alert dialogs,
 * opening the app's system settings page, tinting the status bar, hiding the keyboard and drawing
 * a swipe-to-delete background in lists. The message helpers only check for a null FragmentManager
 * and hand off to MessageDialogFragment, which carries its texts in the arguments Bundle and
 * rebuilds an AlertDialog from them in onCreateDialog. SwipeToDeleteTouchHelperCallback loads its
 * drawables lazily on the first draw, so it needs no setup call before being attached to an
 * ItemTouchHelper.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.getIntArgument
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp

object CommonUI {
    /**
     * The support_email_environment resource is used as a format string, and its placeholders must
     * take these five values in this order: OS release, brand and model, version name, user id
     * (empty when there is none) and the provider status text.
     */
    private fun makeInquiryEnvironment(context: Context): String {
        val environment = context.getString(R.string.support_email_environment)
        return String.format(
            environment,
            "Android ${Build.VERSION.RELEASE}",
            "${Build.BRAND} ${Build.MODEL}",
            DorrivexApp.getVersionName(true),
            AccountManager.userId.orEmpty(),
            AccountManager.providerType.statusString()
        )
    }

    /**
     * The body is the contents text, then the message text, then the filled-in environment block,
     * joined with no separator.
     */
    private fun makeInquiryMessage(context: Context): String =
        context.getText(R.string.support_email_contents).toString() +
            context.getText(R.string.support_email_message) +
            makeInquiryEnvironment(context)

    /**
     * The to argument may list several recipients separated by commas; "a,b" becomes a two-element
     * EXTRA_EMAIL array, while a null subject or body leaves its extra out.
     */
    fun makeSendToIntent(to: String, subject: String?, body: String?): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, to.split(",").toTypedArray())
            .apply {
                subject?.let {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                }
                body?.let {
                    putExtra(Intent.EXTRA_TEXT, body)
                }
            }

    /**
     * The recipient is whatever follows the first colon of url, so "mailto:x" gives "x"; with no
     * colon, substringAfter returns the whole string.
     */
    fun presentInquiryMailComposer(context: Context, url: String) {
        context.startActivity(
            makeSendToIntent(
                url.substringAfter(":"),
                context.getString(R.string.support_email_title),
                makeInquiryMessage(context)
            )
        )
    }

    /**
     * A null activity does nothing at all.
     */
    fun shareLink(activity: Activity?, @StringRes title: Int, url: String?, desc: String?) {
        if (activity == null) return
        ShareCompat.IntentBuilder.from(activity)
            .setChooserTitle(title)
            .also {
                // With both values set, the description comes first and the URL goes on its own
                // line, so "Read" and "u" give "Read\nu".
                val text = when {
                    desc != null && url != null -> "$desc\n$url"
                    desc != null -> desc
                    url != null -> url
                    else -> null
                }
                // When both are null, neither text nor MIME type is set, but the chooser still
                // starts.
                if (text != null) {
                    it.setText(text)
                    it.setType("text/plain")
                }
            }
            .startChooser()
    }

    fun showMessageWithId(
        fragmentManager: FragmentManager?,
        messageId: Int
    ) = showMessageWithId(fragmentManager, null, messageId, null, null, null)

    fun showMessageWithId(
        fragmentManager: FragmentManager?,
        titleId: Int?,
        messageId: Int
    ) = showMessageWithId(fragmentManager, titleId, messageId, null, null, null)

    /**
     * Null optional values are left out of the arguments, so the dialog falls back to no title,
     * the OK label or a null value for the callback.
     */
    fun showMessageWithId(
        fragmentManager: FragmentManager?,
        titleId: Int?,
        messageId: Int,
        buttonId: Int?,
        intData: Int?,
        callback: ((Int?) -> Unit)?
    ) {
        if (fragmentManager == null) return
        MessageDialogFragment.newInstance(titleId, messageId, buttonId, intData, callback)
            .show(fragmentManager, MessageDialogFragment.DIALOG_TAG)
    }

    fun showMessageWithString(
        fragmentManager: FragmentManager?,
        message: String
    ) = showMessageWithStrings(fragmentManager, null, message)

    fun showMessageWithStrings(
        fragmentManager: FragmentManager?,
        title: String?,
        message: String?
    ) {
        if (fragmentManager == null) return
        MessageDialogFragment.newInstance(title, message)
            .show(fragmentManager, "message_dialog")
    }

    /**
     * The dialog's content comes only from its arguments, built by one of the newInstance
     * factories, so it can be redrawn from them after re-creation.
     */
    open class MessageDialogFragment : DialogFragment() {
        companion object {
            /**
             * Bundle keys shared by the factories and onCreateDialog; each ID key holds a string
             * resource id.
             */
            const val BUTTON_ID_KEY = "button_id_key"
            const val DIALOG_TAG = "message_dialog_fragment"
            const val INT_DATA_KEY = "int_data_key"
            const val MESSAGE_ID_KEY = "message_id_key"
            const val MESSAGE_KEY = "message_key"
            const val TITLE_ID_KEY = "title_id_key"
            const val TITLE_KEY = "title_key"

            fun newInstance(
                titleId: Int?,
                messageId: Int,
                buttonId: Int?,
                intData: Int?,
                callbackIn: ((Int?) -> Unit)? = null
            ): MessageDialogFragment {
                val fragment = MessageDialogFragment()
                val args = Bundle()
                if (titleId != null) {
                    args.putInt(TITLE_ID_KEY, titleId)
                }
                args.putInt(MESSAGE_ID_KEY, messageId)
                if (buttonId != null) {
                    args.putInt(BUTTON_ID_KEY, buttonId)
                }
                if (intData != null) {
                    args.putInt(INT_DATA_KEY, intData)
                }
                fragment.arguments = args
                // The callback lives only in this field and not in the Bundle, so a fragment
                // rebuilt by the framework through its no-argument constructor has no callback.
                fragment.callback = callbackIn
                return fragment
            }

            fun newInstance(
                title: String?,
                message: String?,
                callbackIn: ((Int?) -> Unit)? = null
            ): MessageDialogFragment {
                val fragment = MessageDialogFragment()
                val args = Bundle().apply {
                    title?.let { putString(TITLE_KEY, it) }
                    message?.let { putString(MESSAGE_KEY, it) }
                }
                fragment.arguments = args
                fragment.callback = callbackIn
                return fragment
            }
        }

        var callback: ((Int?) -> Unit)? = null

        /**
         * A string title or message takes precedence over its resource-id form when both are
         * present.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments?.getString(TITLE_KEY)
            val titleId = getIntArgument(TITLE_ID_KEY)
            val messageId = getIntArgument(MESSAGE_ID_KEY)
            val message = arguments?.getString(MESSAGE_KEY)
            // The button label defaults to the OK string when no buttonId was stored.
            val buttonId = getIntArgument(BUTTON_ID_KEY, R.string.button_ok)
            val intData = getIntArgument(INT_DATA_KEY)

            return AlertDialog.Builder(requireActivity()).apply {
                if (title != null) {
                    setTitle(title)
                } else if (titleId != null) {
                    setTitle(titleId)
                }
                if (message != null) {
                    setMessage(message)
                } else if (messageId != null) {
                    setMessage(messageId)
                }
                setPositiveButton(buttonId) { _, _ -> callback?.invoke(intData) }
                // With a callback set, back and outside taps cannot dismiss the dialog, so the
                // button, which passes intData to the callback, is the only way to close it.
                if (callback != null) {
                    this@MessageDialogFragment.isCancelable = false
                }
            }.create()
        }
    }

    /**
     * Opens the app's own details page in system settings; FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it.
     */
    fun openNotificationSettings(context: Context) {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    class NotificationDialogFragment : DialogFragment() {
        companion object {
            /**
             * The dialog is made non-cancelable here, so the user must pick one of the two
             * buttons.
             */
            fun newInstance(): NotificationDialogFragment =
                NotificationDialogFragment().also { it.isCancelable = false }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireActivity()).apply {
                setTitle(R.string.notifications_title)
                setMessage(R.string.notifications_os_settings_caption)
                setPositiveButton(R.string.button_open_settings) { _, _ ->
                    activity?.let {
                        openNotificationSettings(it)
                    }
                }
                // The empty handler just lets the button dismiss the dialog.
                setNegativeButton(R.string.button_not_now) { _, _ ->
                }
            }.create()
    }

    fun presentNotificationDisabledDialog(activity: FragmentActivity?) {
        activity?.let {
            NotificationDialogFragment.newInstance()
                .show(it.supportFragmentManager, "notification_dialog")
        }
    }

    /**
     * Does nothing before API 23; below API 29 the translucent-status flag is cleared first, and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what makes statusBarColor take effect.
     */
    fun changeStatusBarColor(context: Context, window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(context, R.color.hoboYellow)
        }
    }

    /**
     * The window token of contentView picks which window loses the soft keyboard.
     */
    fun hideKeyboard(activity: FragmentActivity?, contentView: View) {
        if (activity == null) return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(contentView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Allows only left swipes and no drag directions; onSwiped is empty here, so a subclass must
     * override it to act on a swipe.
     */
    open class SwipeToDeleteTouchHelperCallback(
        val activity: FragmentActivity
    ) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        var background: Drawable? = null
        private var xMark: Drawable? = null
        private var xMarkMargin = 0
        private var initiated = false

        /**
         * Called from onChildDraw on its first real draw, not from the constructor, so resources
         * are read only once drawing starts; the initiated flag stops it from running again.
         */
        private fun init() {
            background = ColorDrawable(Color.RED)
            xMark = ContextCompat.getDrawable(activity, R.drawable.misc_cancel)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                xMark?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            } else {
                xMark?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }
            // The margin is rounded down to whole pixels for use in integer bounds.
            xMarkMargin = activity.resources.getDimension(R.dimen.DeleteBookmarkItemMargin).toInt()
            initiated = true
        }

        override fun onMove(
            rv: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Returning false refuses every move, so items cannot be reordered.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun onChildDraw(
            c: Canvas, rv: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float,
            actionState: Int, isCurrentlyActive: Boolean
        ) {
            viewHolder.itemView.apply {
                // Rows without an adapter position, such as ones being removed, get neither the
                // red background nor the default translation from super.
                if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return
                if (!initiated) init()
                this@SwipeToDeleteTouchHelperCallback.background?.let {
                    // dX is negative while swiping left, so the red area grows from the right
                    // edge; with right 1080 and dX -200 it spans x 880 to 1080.
                    it.setBounds(
                        (right + dX).toInt(), top, right, bottom
                    )
                    it.draw(c)
                }
                xMark?.let {
                    val itemHeight = bottom - top
                    val intrinsicWidth = it.intrinsicWidth
                    val intrinsicHeight = it.intrinsicWidth
                    // The mark sits at the right edge inset by the margin; with right 1080, margin
                    // 40 and width 48 it spans x 992 to 1040.
                    val xMarkLeft = right - xMarkMargin - intrinsicWidth
                    val xMarkRight = right - xMarkMargin
                    // Centres the mark vertically: an item 200 tall and a mark 48 tall put its top
                    // 76 below the item's top.
                    val xMarkTop = top + (itemHeight - intrinsicHeight) / 2
                    val xMarkBottom = xMarkTop + intrinsicHeight
                    it.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom)
                    it.draw(c)
                }
                // The super call runs last so the item view is translated over the background and
                // mark drawn above.
                super.onChildDraw(c, rv, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
    }
}
