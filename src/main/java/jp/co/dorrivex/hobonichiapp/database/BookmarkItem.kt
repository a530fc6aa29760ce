/*
 * Holds a bookmark's title, URL, icon, notes and creation time and copies it through a Parcel as
 * four strings followed by a long; timestamp defaults to milliseconds since the epoch at
 * construction.
 */
package jp.co.dorrivex.hobonichiapp.database

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import jp.co.dorrivex.hobonichiapp.readNonNullString

data class BookmarkItem(
    val title: String? = null,
    val url: String? = null,
    val icon: String? = null,
    val notes: String? = null,
    val timestamp: Long = Date().time
) : Parcelable {

    /**
     * Write order must match the argument order read back in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with (dest) {
            writeString(this@BookmarkItem.title)
            writeString(this@BookmarkItem.url)
            writeString(this@BookmarkItem.icon)
            writeString(this@BookmarkItem.notes)
            writeLong(this@BookmarkItem.timestamp)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookmarkItem> = object : Parcelable.Creator<BookmarkItem> {
            // title and url use readNonNullString, while icon and notes use readString, which
            // gives back a written null.
            override fun createFromParcel(source: Parcel): BookmarkItem = BookmarkItem(
                source.readNonNullString(),
                source.readNonNullString(),
                source.readString(),
                source.readString(),
                source.readLong()
            )
            override fun newArray(size: Int): Array<BookmarkItem?> = arrayOfNulls(size)
        }
    }
}
