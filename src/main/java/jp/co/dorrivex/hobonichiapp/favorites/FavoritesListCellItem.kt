/*
 * Holds the one or two bookmarks shown in a single favorites list cell and makes the pair
 * Parcelable. writeToParcel writes item1 and then item2, and CREATOR reads them back in that same
 * order, so the two must stay in step. An absent item2 is written as null and read back as null,
 * while item1 is read with the non-null reader.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.os.Parcel
import android.os.Parcelable

import jp.co.dorrivex.hobonichiapp.readNonNullParcelable
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem

data class FavoritesListCellItem(
    val item1: BookmarkItem,
    var item2: BookmarkItem? = null,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(item1, flags)
        dest.writeParcelable(item2, flags)
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FavoritesListCellItem> = object : Parcelable.Creator<FavoritesListCellItem> {
            override fun createFromParcel(source: Parcel): FavoritesListCellItem =
                FavoritesListCellItem(
                    source.readNonNullParcelable(BookmarkItem::class.java.classLoader),
                    source.readParcelable(BookmarkItem::class.java.classLoader),
                )

            override fun newArray(size: Int): Array<FavoritesListCellItem?> = arrayOfNulls(size)
        }
    }
}
