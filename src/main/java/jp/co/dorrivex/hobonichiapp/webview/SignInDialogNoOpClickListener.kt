/*
 * Shared singleton dialog click listener; its onClick ignores both the dialog and the button
 * index.
 */
package jp.co.dorrivex.hobonichiapp.webview

import android.content.DialogInterface

internal object SignInDialogNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no op
    }
}
