package jp.co.dorrivex.hobonichiapp.account

import android.widget.EditText

/**
 * [EditText] のカーソル位置を変更する。
 */
val SelectionSetter = { editText: EditText, start: Int?, stop: Int? ->
    val length = editText.text.toString().length
    editText.setSelection(SelectionClamp(length, start), SelectionClamp(length, stop))
}
