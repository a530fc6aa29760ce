/*
 * Pairs a numeric cell layout code with one required RecommendedItem and an optional second one,
 * and makes the pair Parcelable. The parcel holds type, then item1, then item2, and
 * createFromParcel must read them back in that same order.
 */
package jp.co.dorrivex.hobonichiapp.recommended

import android.os.Parcel
import android.os.Parcelable
import jp.co.dorrivex.hobonichiapp.readNonNullParcelable

data class RecommendedCellItem(val type:Int, val item1:RecommendedItem, var item2:RecommendedItem? = null) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecommendedCellItem> = object : Parcelable.Creator<RecommendedCellItem> {
            override fun createFromParcel(parcel: Parcel): RecommendedCellItem {
                // item2 may be null, because writeParcelable stores a null marker and
                // readParcelable returns null for it.
                return RecommendedCellItem(parcel.readInt(), parcel.readNonNullParcelable(RecommendedItem::class.java.classLoader), parcel.readParcelable(RecommendedItem::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<RecommendedCellItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The cell's type field stores one of these raw Int values, not the enum itself.
     */
    enum class Type(val rawValue: Int) {
        IMAGE_TEXT(1), TEXT_IMAGE(2), TEXT(5), HALF_HALF(6)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeParcelable(item1, flags)
        parcel.writeParcelable(item2, flags)
    }
}
