/*
 * Clamps a nullable cursor position into 0..length, with null and negatives becoming 0.
 */
package jp.co.dorrivex.hobonichiapp.account

/**
 * [EditText] のカーソル位置設定のための補助関数。
 */
internal val SelectionClamp = { length: Int, position: Int? ->
    when {
        position == null -> 0
        position < 0 -> 0
        position > length -> length
        else -> position
    }
}
