/*
 * Holds one recommended entry decoded from the feed, with a numeric layout type, and makes it
 * Parcelable. The parcel holds an int followed by five strings, read back in exactly that order.
 * wideCell maps the type code to a full-width or half-width layout.
 */
package jp.co.dorrivex.hobonichiapp.recommended

import android.os.Parcel
import android.os.Parcelable
import jp.co.dorrivex.hobonichiapp.readNonNullString

data class RecommendedItem(
        val type: Int, val publishDate: String, val title: String, val description: String?, val imageUrl: String?, val link: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecommendedItem> = object : Parcelable.Creator<RecommendedItem> {
            override fun createFromParcel(parcel: Parcel): RecommendedItem {
                // The last three strings use the nullable reader because description, imageUrl and
                // link may be null.
                return RecommendedItem(parcel.readInt(), parcel.readNonNullString(), parcel.readNonNullString(), parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<RecommendedItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    enum class Type(val rawValue: Int) {
        IMAGE_TEXT(1), TEXT_IMAGE(2), HALF_IMAGE_TEXT(3), HALF_TEXT(4), TEXT(5)
    }

    /**
     * True only for codes 1, 2 and 5. Codes 3 and 4, or any unlisted code such as 0, give false.
     */
    val wideCell: Boolean
        get() {
            return this.type == Type.IMAGE_TEXT.rawValue || this.type == Type.TEXT_IMAGE.rawValue || this.type == Type.TEXT.rawValue
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeString(publishDate)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imageUrl)
        parcel.writeString(link)
    }
}
