/*
 * Holds an image URL and a link as a Parcelable value so lists of them can move between Android
 * components. CREATOR rebuilds each instance by reading the two strings back in the order
 * writeToParcel writes them.
 */
package jp.co.dorrivex.hobonichiapp.random

import android.os.Parcel
import android.os.Parcelable
import jp.co.dorrivex.hobonichiapp.readNonNullString

data class RandomItem(val imageUrl: String, val link: String) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RandomItem> = object : Parcelable.Creator<RandomItem> {
            override fun createFromParcel(parcel: Parcel): RandomItem {
                // Reads imageUrl first, then link, to match writeToParcel.
                return RandomItem(parcel.readNonNullString(), parcel.readNonNullString())
            }

            override fun newArray(size: Int): Array<RandomItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageUrl)
        parcel.writeString(link)
    }
}
