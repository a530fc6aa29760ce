/*
 * Supplies click listeners and edit-text lookups for the list items on the email and password
 * account screen, with behavior chosen by the activity's request type. For button items, each
 * listener reads the activity's edit texts when clicked and passes their contents to the activity
 * action that matches its mode. Items that are not buttons, and modes not handled here, fall back
 * to the interface's default. getEditText links an item to one of the activity's EditText fields
 * through the item's desc string.
 */
package jp.co.dorrivex.hobonichiapp.account

import android.view.View
import android.widget.EditText

import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter.ViewHolder.MiscItemUtil
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp.RequestCode
import jp.co.dorrivex.hobonichiapp.sanitizedString

/**
 * [EmailAndPasswordActivity] 用の [MiscItemUtil]。
 */
class EmailAndPasswordMiscItemUtil(private val activity: EmailAndPasswordActivity) : MiscItemUtil {
    override fun getOnClickListener(item: MiscItem, index: Int): View.OnClickListener? {
        // All three button types get the same listener for a given mode; in sign-in mode the
        // item's desc decides the action instead.
        return if (item.type == MiscItem.Type.BUTTON.rawValue ||
            item.type == MiscItem.Type.BUTTON_NEUTRAL.rawValue ||
            item.type == MiscItem.Type.BUTTON_NEGATIVE.rawValue
        ) {
            when (activity.type) {
                RequestCode.REGISTRATION -> {
                    // The text is read at click time, not when the listener is built, so later
                    // edits are included. Each !! throws if that field is still null when the
                    // button is pressed.
                    View.OnClickListener {
                        activity.register(
                            activity.emailEditText!!.text.toString(),
                            activity.passwordEditText1!!.text.toString(),
                            activity.passwordEditText2!!.text.toString(),
                            activity.nameEditText!!.text.toString().sanitizedString()
                        )
                    }
                }
                RequestCode.SIGN_IN -> {
                    View.OnClickListener {
                        // In sign-in mode, a button whose desc is "reset_password" does not sign
                        // in; every other button does.
                        if (item.desc != "reset_password") {
                            activity.signIn(
                                activity.emailEditText!!.text.toString(),
                                activity.passwordEditText1!!.text.toString()
                            )
                        } else {
                            // Opens another instance of this activity in reset-password mode on
                            // top of the sign-in screen.
                            val intent =
                                EmailAndPasswordActivity.intent(activity, RequestCode.RESET_PASSWORD)
                            // The result comes back tagged with RESET_PASSWORD.rawValue, which
                            // lets this return be told apart from other results.
                            activity.startActivityForResult(
                                intent,
                                RequestCode.RESET_PASSWORD.rawValue
                            )
                        }
                    }
                }
                RequestCode.CHANGE_EMAIL -> {
                    View.OnClickListener {
                        activity.changeEmail(activity.emailEditText!!.text.toString())
                    }
                }
                RequestCode.CHANGE_PASSWORD -> {
                    View.OnClickListener {
                        activity.changePassword(
                            activity.passwordEditText1!!.text.toString(),
                            activity.passwordEditText2!!.text.toString()
                        )
                    }
                }
                RequestCode.RESET_PASSWORD -> {
                    View.OnClickListener {
                        activity.resetPassword(activity.emailEditText!!.text.toString())
                    }
                }
                RequestCode.CHANGE_NAME -> {
                    View.OnClickListener {
                        activity.changeName(activity.nameEditText!!.text.toString().sanitizedString())
                    }
                }
                else -> super.getOnClickListener(item, index)
            }
        } else {
            super.getOnClickListener(item, index)
        }
    }

    override fun getEditText(item: MiscItem): EditText? {
        // Keys must match the item desc strings exactly, as spelled. Any other desc gives null, so
        // that item has no linked field.
        return when (item.desc) {
            "email_edit_text" -> activity.emailEditText
            "name_edit_text" -> activity.nameEditText
            "password1_exit_text" -> activity.passwordEditText1
            "password2_exit_text" -> activity.passwordEditText2
            else -> null
        }
    }
}
