/*
 * Describes one row of the favorites compose list: a row kind plus an optional text value.
 */
package jp.co.dorrivex.hobonichiapp.favorites

class FavoritesComposeItem(
    val type: Type,
    val value: String? = null,
) {
    enum class Type(val rawValue: Int) {
        HEADER(1),
        HEADER_NO_TITLE(2),
        SEPARATOR(3),
        ICON(4),
        TITLE(5),
        URL(6),
        NOTES(7),
    }
}
