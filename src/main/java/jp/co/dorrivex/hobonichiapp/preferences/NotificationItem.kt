/*
 * One entry of notification history, made Parcelable so it can travel in an Intent or Bundle.
 * writeToParcel writes the six fields in constructor order, and CREATOR reads them back in that
 * same order.
 */
package jp.co.dorrivex.hobonichiapp.preferences

import android.os.Parcel
import android.os.Parcelable

import jp.co.dorrivex.hobonichiapp.readNonNullString

data class NotificationItem(val date: String, val title: String?, val body: String, val topic: String, val type: String, val url: String?) :
        Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(date)
        writeString(title)
        writeString(body)
        writeString(topic)
        writeString(type)
        writeString(url)
    }

    companion object {
        @JvmField @Suppress("unused")
        val CREATOR: Parcelable.Creator<NotificationItem> = object :
                Parcelable.Creator<NotificationItem> {
            // The read order must match writeToParcel field for field, or values land in the wrong
            // properties. title and url use readString because they are nullable, and the other
            // four go through readNonNullString.
            override fun createFromParcel(source: Parcel): NotificationItem = NotificationItem(
                    source.readNonNullString(),
                    source.readString(),
                    source.readNonNullString(),
                    source.readNonNullString(),
                    source.readNonNullString(),
                    source.readString()
            )
            override fun newArray(size: Int): Array<NotificationItem?> = arrayOfNulls(size)
        }
    }
}
