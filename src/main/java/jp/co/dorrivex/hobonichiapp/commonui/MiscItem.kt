/*
 * A list-row model whose type is a raw int matching Type.rawValue, with optional title,
 * description and URL, flattened by hand into a Parcel so it can pass through Bundles and Intents.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.os.Parcel
import android.os.Parcelable

data class MiscItem(
    val type: Int,
    val title: String? = null,
    val desc: String? = null,
    val url: String? = null
): Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in CREATOR: type, then title, desc and url.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeInt(type)
            writeString(title)
            writeString(desc)
            writeString(url)
        }
    }

    /**
     * Raw values run from 1 to 29, with 12 unused; the stored int is compared against rawValue
     * rather than the enum's ordinal.
     */
    enum class Type(val rawValue: Int) {
        HEADER(1),
        HEADER_NO_TITLE(2),
        SECTION_SEPARATOR(3),
        SECTION_SEPARATOR_DOTTED(4),
        ROW_SEPARATOR(5),
        TEXT(6),
        EDIT_TEXT(7),
        KEY_VALUE(8),
        APPS(9),
        BUTTON(10),
        ACCOUNT(11),
        FAVORITES_BUTTON(13),
        FAVORITES(14),
        HISTORY_BUTTON(15),
        HISTORY(16),
        HEADER_WHITE(17),
        HEADER_WHITE_NO_TITLE(18),
        BUTTON_NEUTRAL(19),
        BUTTON_NEGATIVE(20),
        BUTTON_SIGN_IN(21),
        ALERT_TEXT(22),
        MESSAGE(23),
        TEXT_BUTTON(24),
        ICON_TEXT(25),
        SEARCH(26),
        ICON_BUTTONS(27),
        SWITCH(28),
        TITLE_MESSAGE(29);
    }

    companion object {
        /**
         * Each string is read back in the order writeToParcel wrote it, and a null title, desc or
         * url comes back as null.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<MiscItem> {
            override fun createFromParcel(source: Parcel): MiscItem = MiscItem(
                source.readInt(),
                source.readString(),
                source.readString(),
                source.readString()
            )
            override fun newArray(size: Int): Array<MiscItem?> = arrayOfNulls(size)
        }
    }
}
