/*
 * Models a set of list items as HomeItem subclasses, each reporting a Type tag and able to be
 * written to an Android Parcel and rebuilt from it. Every Parcelable class pairs writeToParcel
 * with a CREATOR whose createFromParcel reads the same fields in the same order. Non-null strings
 * go back through readNonNullString, nullable ones through readString, and arrays through
 * createStringArray. Classes that hold string arrays override equals and hashCode so the arrays
 * compare by content, using the shared isEqualStringArray helper in the outer companion. Badge,
 * Tag and Content are Parcelable but do not extend HomeItem, so they carry no Type.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import java.util.Objects
import jp.co.dorrivex.hobonichiapp.isEqualArray
import jp.co.dorrivex.hobonichiapp.readNonNullString

/**
 * HomeItem holds no state and does not itself implement Parcelable, so each subclass declares
 * Parcelable and supplies its own CREATOR alongside its fixed or computed type.
 */
abstract class HomeItem {

    /**
     * Each subclass reports its own Type. Live is the exception: it derives the Type from its
     * liveType string.
     */
    abstract val type: Type

    /**
     * A plain value with three required strings and no arrays, so the generated data-class equals
     * and hashCode already compare it by content.
     */
    data class Badge(val name: String, val fillColor: String, val textColor: String) : Parcelable {

        /**
         * Field order here is the wire format: name, fillColor, textColor. CREATOR reads back in
         * exactly this order, so reordering one side without the other silently swaps values.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(fillColor)
            dest.writeString(textColor)
        }

        /**
         * Returns 0 because only strings, ints and string arrays are written, with no file
         * descriptors; every class in this file does the same.
         */
        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Badge> = object : Parcelable.Creator<Badge> {

                // Reads the three strings in write order. All three are declared non-null, so each
                // goes through readNonNullString.
                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Badge = Badge(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                // Used when a typed array of Badge is unparcelled; the slots start null and are
                // filled by createFromParcel.
                override fun newArray(size: Int): Array<Badge?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * name and icon are required, while the three banner fields are independently nullable, so a
     * Tag can carry any subset of banner data.
     */
    data class Tag(
            val name: String,
            val icon: String,
            val bannerIcon: String?,
            val bannerLink: String?,
            val bannerText: String?
    ) : Parcelable {

        /**
         * writeString accepts null for the banner fields, and Parcel records null apart from an
         * empty string, so readString later returns null rather than "".
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(icon)
            dest.writeString(bannerIcon)
            dest.writeString(bannerLink)
            dest.writeString(bannerText)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Tag> = object : Parcelable.Creator<Tag> {

                // The first two reads must be readNonNullString and the last three readString,
                // mirroring the nullability of the constructor parameters in the same positions.
                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Tag = Tag(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString()
                )

                override fun newArray(size: Int): Array<Tag?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Content is not a HomeItem. Its own type is a raw Int that the constructor does not check
     * against the nested Content.Type values.
     */
    @Suppress("unused")
    data class Content(
            val type: Int,
            val title: String,
            val icon: String,
            val text: String,
            val link: String,
            val badges: Array<String>?,
            val tags: Array<String>?,
            val caption: String?
    ) : Parcelable {

        /**
         * The Int comes first, then four required strings, two nullable arrays and the nullable
         * caption; CREATOR reads in this same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(type)
            dest.writeString(title)
            dest.writeString(icon)
            dest.writeString(text)
            dest.writeString(link)
            // writeStringArray(null) writes a length of -1 and createStringArray returns null for
            // it, while an empty array comes back empty, so null and empty stay distinct after a
            // round trip.
            dest.writeStringArray(badges)
            dest.writeStringArray(tags)
            dest.writeString(caption)
        }

        override fun describeContents(): Int = 0

        /**
         * Overridden because the generated data-class equals compares arrays by reference: two
         * Contents built from separate arrays ["a"] would otherwise be unequal. A null array never
         * equals an empty one here, and the content hash keeps that split, with null hashing to 0
         * and an empty array to 1.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Content) {
                return false
            }

            // caption is compared with ==, so two null captions are equal and null differs from
            // "".
            return type == other.type
                    && title == other.title
                    && icon == other.icon
                    && text == other.text
                    && link == other.link
                    && isEqualStringArray(badges, other.badges)
                    && isEqualStringArray(tags, other.tags)
                    && caption == other.caption
        }

        /** The arrays are hashed by content, as equals compares them. */
        override fun hashCode(): Int = Objects.hash(
                type,
                title,
                icon,
                text,
                link,
                badges.contentHashCode(),
                tags.contentHashCode(),
                caption
        )

        /**
         * Its rawValues, HEADING 1 and READING 2, are unrelated to HomeItem.Type, where for
         * example READING_HEADING is 3, so the two enums must not be mixed.
         */
        enum class Type(val rawValue: Int) {
            HEADING(1),
            READING(2)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Content> = object : Parcelable.Creator<Content> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Content = Content(
                        parcel.readInt(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.createStringArray(),
                        parcel.createStringArray(),
                        parcel.readString()
                )

                override fun newArray(size: Int): Array<Content?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * rawValue runs from 0 to 18 in declaration order and matches the ordinal up to
     * READING_HEADER, ordinal 18. UNKNOWN breaks that pattern: its ordinal is 19 but its rawValue
     * is -1, so code must not substitute ordinal for rawValue.
     */
    enum class Type(val rawValue: Int, val stringValue: String) {
        HEADER(0, "header"),
        BANNER(1, "banner"),
        DARLING(2, "darling"),
        READING_HEADING(3, "reading_large"),
        READING_LARGE(4, "reading_large"),
        READING_SMALL(5, "reading_small"),
        READING_HALF(6, "reading_half"),
        STORE(7, "store"),
        /**
         * DOKONOKO and SEISAKUCHU are the only entries whose stringValue Live's type getter
         * compares against.
         */
        DOKONOKO(8, "dokonoko"),
        SEISAKUCHU(9, "seisakuchu"),
        REGULAR(10, "regular"),
        KONETA(11, "koneta"),
        FOOTER(12, "footer"),
        FOOTER_SMALL(13, "footer_small"),
        LINK(14, "link"),
        FOLLOW_ME(15, "separator"),
        SEPARATOR(16, "separator"),
        ROW_SEPARATOR(17, "row_separator"),
        READING_HEADER(18, "reading_header"),
        /**
         * The fallback, used by Live when its liveType string matches neither live type.
         */
        UNKNOWN(-1, "unknown");

        companion object
    }

    /**
     * 日付
     */
    @Suppress("unused")
    data class Header(
            val dateImage: String,
            val title: String? = null,
            val titleIcon: Int = -1
    ) : HomeItem(), Parcelable {

        /**
         * Declared in the class body rather than the constructor, so it is left out of data-class
         * equals, hashCode, toString and copy; it is the same for every Header anyway.
         */
        override val type: Type = Type.HEADER

        /**
         * titleIcon is always written as an int, including its default of -1, and title may be
         * null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(dateImage)
            dest.writeString(title)
            dest.writeInt(titleIcon)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Header> = object : Parcelable.Creator<Header> {

                // Reads one required string, one nullable string and then the int, mirroring the
                // write order.
                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Header = Header(
                        parcel.readNonNullString(),
                        parcel.readString(),
                        parcel.readInt()
                )

                override fun newArray(size: Int): Array<Header?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Both fields are required strings, so the generated data-class equality is sufficient.
     */
    data class Banner(
            val image: String,
            val link: String
    ) : HomeItem(), Parcelable {

        override val type: Type = Type.BANNER

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(image)
            dest.writeString(link)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Banner> = object : Parcelable.Creator<Banner> {

                // Both reads are readNonNullString, matching the two non-null constructor
                // parameters.
                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Banner = Banner(
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<Banner?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * ダーリングお手紙
     */
    @Suppress("unused")
    data class Darling(
            val text: String,
            val caption: String?
    ) : HomeItem(), Parcelable {

        override val type: Type = Type.DARLING

        /**
         * text is required and caption may be null; both go through writeString, which accepts
         * null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(text)
            dest.writeString(caption)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Darling> = object : Parcelable.Creator<Darling> {

                // text is read as non-null and caption as nullable, in write order.
                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Darling = Darling(
                        parcel.readNonNullString(),
                        parcel.readString()
                )

                override fun newArray(size: Int): Array<Darling?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 読み物（見出し型）
     */
    @Suppress("unused")
    data class ReadingHeading(
            val title: String,
            val icon: String,
            val text: String,
            val link: String,
            val badges: Array<String>?,
            val tags: Array<String>?,
            val caption: String?
    ) : HomeItem(), Parcelable {

        /**
         * Carries the same fields as Content minus the Int type, and is written and read in the
         * same relative order.
         */
        override val type: Type = Type.READING_HEADING

        /**
         * The two arrays sit between link and caption; createStringArray on the reading side must
         * consume them at exactly these positions.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(icon)
            dest.writeString(text)
            dest.writeString(link)
            dest.writeStringArray(badges)
            dest.writeStringArray(tags)
            dest.writeString(caption)
        }

        override fun describeContents(): Int = 0

        /**
         * Content equality for the arrays avoids the reference comparison of the generated equals;
         * null and empty arrays remain unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ReadingHeading) {
                return false
            }

            return title == other.title
                    && icon == other.icon
                    && text == other.text
                    && link == other.link
                    && isEqualStringArray(badges, other.badges)
                    && isEqualStringArray(tags, other.tags)
                    && caption == other.caption
        }

        /** The arrays are hashed by content, as equals compares them. */
        override fun hashCode(): Int = Objects.hash(
                title,
                icon,
                text,
                link,
                badges.contentHashCode(),
                tags.contentHashCode(),
                caption
        )

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ReadingHeading> = object : Parcelable.Creator<ReadingHeading> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): ReadingHeading = ReadingHeading(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.createStringArray(),
                        parcel.createStringArray(),
                        parcel.readString()
                )

                override fun newArray(size: Int): Array<ReadingHeading?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 読み物（大）
     */
    data class ReadingLarge(
            val title: String,
            val icon: String,
            val text: String,
            val link: String,
            val badges: Array<String>?,
            val tags: Array<String>?
    ) : HomeItem(), Parcelable {

        /**
         * Same field shape as ReadingSmall; only the fixed type differs.
         */
        override val type: Type = Type.READING_LARGE

        /**
         * No caption field, so the stream ends after tags; reading a caption here would run past
         * the written data.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(icon)
            dest.writeString(text)
            dest.writeString(link)
            dest.writeStringArray(badges)
            dest.writeStringArray(tags)
        }

        override fun describeContents(): Int = 0

        /**
         * The is-check on ReadingLarge means an equal-looking ReadingSmall is never equal to it,
         * even with identical fields.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ReadingLarge) {
                return false
            }

            return title == other.title
                    && icon == other.icon
                    && text == other.text
                    && link == other.link
                    && isEqualStringArray(badges, other.badges)
                    && isEqualStringArray(tags, other.tags)
        }

        /** The arrays are hashed by content, as equals compares them. */
        override fun hashCode(): Int = Objects.hash(
                title,
                icon,
                text,
                link,
                badges.contentHashCode(),
                tags.contentHashCode()
        )

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ReadingLarge> = object : Parcelable.Creator<ReadingLarge> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): ReadingLarge = ReadingLarge(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.createStringArray(),
                        parcel.createStringArray()
                )

                override fun newArray(size: Int): Array<ReadingLarge?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 読み物（小）
     */
    data class ReadingSmall(
            val title: String,
            val icon: String,
            val text: String,
            val link: String,
            val badges: Array<String>?,
            val tags: Array<String>?
    ) : HomeItem(), Parcelable {

        /**
         * Structurally identical to ReadingLarge; the type tag alone tells them apart.
         */
        override val type: Type = Type.READING_SMALL

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(icon)
            dest.writeString(text)
            dest.writeString(link)
            dest.writeStringArray(badges)
            dest.writeStringArray(tags)
        }

        override fun describeContents(): Int = 0

        /**
         * Arrays compare by content through isEqualStringArray, so separately built but identical
         * badge lists are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ReadingSmall) {
                return false
            }

            return title == other.title
                    && icon == other.icon
                    && text == other.text
                    && link == other.link
                    && isEqualStringArray(badges, other.badges)
                    && isEqualStringArray(tags, other.tags)
        }

        /** The arrays are hashed by content, as equals compares them. */
        override fun hashCode(): Int = Objects.hash(
                title,
                icon,
                text,
                link,
                badges.contentHashCode(),
                tags.contentHashCode()
        )

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ReadingSmall> = object : Parcelable.Creator<ReadingSmall> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): ReadingSmall = ReadingSmall(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.createStringArray(),
                        parcel.createStringArray()
                )

                override fun newArray(size: Int): Array<ReadingSmall?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 読み物（２連型）
     */
    data class ReadingHalf(
            val title1: String,
            val icon1: String,
            val text1: String,
            val link1: String,
            val badges1: Array<String>?,
            val tags1: Array<String>?,
            val title2: String,
            val icon2: String,
            val text2: String,
            val link2: String,
            val badges2: Array<String>?,
            val tags2: Array<String>?
    ) : HomeItem(), Parcelable {

        /**
         * Holds two reading entries side by side, suffixed 1 and 2, each with its own optional
         * badges and tags.
         */
        override val type: Type = Type.READING_HALF

        /**
         * All six fields of entry 1 are written before any field of entry 2, and CREATOR depends
         * on that grouping.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title1)
            dest.writeString(icon1)
            dest.writeString(text1)
            dest.writeString(link1)
            dest.writeStringArray(badges1)
            dest.writeStringArray(tags1)
            dest.writeString(title2)
            dest.writeString(icon2)
            dest.writeString(text2)
            dest.writeString(link2)
            dest.writeStringArray(badges2)
            dest.writeStringArray(tags2)
        }

        override fun describeContents(): Int = 0

        /**
         * All twelve fields must match. The order of the && checks only affects which mismatch is
         * found first, not the result.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ReadingHalf) {
                return false
            }

            return title1 == other.title1
                    && icon1 == other.icon1
                    && text1 == other.text1
                    && link1 == other.link1
                    && isEqualStringArray(tags1, other.tags1)
                    && isEqualStringArray(badges1, other.badges1)
                    && title2 == other.title2
                    && icon2 == other.icon2
                    && text2 == other.text2
                    && link2 == other.link2
                    && isEqualStringArray(badges2, other.badges2)
                    && isEqualStringArray(tags2, other.tags2)
        }

        /** The arrays are hashed by content, as equals compares them. */
        override fun hashCode(): Int = Objects.hash(
                title1,
                icon1,
                text1,
                link1,
                badges1.contentHashCode(),
                tags1.contentHashCode(),
                title2,
                icon2,
                text2,
                link2,
                badges2.contentHashCode(),
                tags2.contentHashCode()
        )

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ReadingHalf> = object : Parcelable.Creator<ReadingHalf> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): ReadingHalf = ReadingHalf(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.createStringArray(),
                        parcel.createStringArray(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.createStringArray(),
                        parcel.createStringArray()
                )

                override fun newArray(size: Int): Array<ReadingHalf?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * ストア
     */
    data class Store(
            val icon: String,
            val link: String
    ) : HomeItem(), Parcelable {

        /**
         * Two required strings and no arrays, so the generated equality compares it by content.
         */
        override val type: Type = Type.STORE

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(icon)
            dest.writeString(link)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Store> = object : Parcelable.Creator<Store> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Store = Store(
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<Store?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * ライブ (dokonoko / seisakuchu)
     */
    data class Live(
            val liveType: String,
            val liveImage: String,
            val link: String,
            val text: String?,
            val title: String,
            val date: String,
            val avatar: String
    ) : HomeItem(), Parcelable {

        /**
         * Computed from liveType on every read instead of being fixed like the other subclasses.
         * Only "dokonoko" and "seisakuchu" map to a Type; any other string, including empty, gives
         * UNKNOWN.
         */
        override val type: Type
            get() = when (this.liveType) {
                // Matching is exact and case-sensitive: a liveType of "Dokonoko" or " dokonoko"
                // falls through to UNKNOWN.
                Type.DOKONOKO.stringValue -> Type.DOKONOKO
                Type.SEISAKUCHU.stringValue -> Type.SEISAKUCHU
                else -> Type.UNKNOWN
            }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The write order must match the read order in CREATOR: liveType, liveImage, link, text,
            // title, date, avatar. Only text may be null.
            dest.writeString(liveType)
            dest.writeString(liveImage)
            dest.writeString(link)
            dest.writeString(text)
            dest.writeString(title)
            dest.writeString(date)
            dest.writeString(avatar)
        }

        /**
         * Returns 0; only strings are written.
         */
        override fun describeContents(): Int = 0

        /**
         * Overridden so the log shows the raw liveType string under the label "type", rather than
         * the Type derived from it.
         */
        override fun toString(): String =
                "Live(type=$liveType, liveImage=$liveImage, link=$link, text=$text, title=$title, date=$date, avatar=$avatar)"

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Live> = object : Parcelable.Creator<Live> {

                // type is not written to the parcel. After a round trip it is derived again from
                // the restored liveType, so a Live whose liveType is "seisakuchu" still reports
                // SEISAKUCHU.
                override fun createFromParcel(parcel: Parcel): Live = Live(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<Live?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * レギュラー
     */
    data class Regular(
            val regularType1: String,
            val icon1: String,
            val liveImage1: String?,
            val link1: String,
            val regularType2: String,
            val icon2: String,
            val liveImage2: String?,
            val link2: String
    ) : HomeItem(), Parcelable {

        /**
         * Holds two entries, each with a required regularType, icon and link plus an optional
         * liveImage.
         */
        override val type: Type = Type.REGULAR

        /**
         * The nullable liveImage fields sit at the third and seventh positions, so those two reads
         * use readString.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(regularType1)
            dest.writeString(icon1)
            dest.writeString(liveImage1)
            dest.writeString(link1)
            dest.writeString(regularType2)
            dest.writeString(icon2)
            dest.writeString(liveImage2)
            dest.writeString(link2)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Regular> = object : Parcelable.Creator<Regular> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Regular = Regular(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<Regular?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 小ねた
     */
    data class Koneta(
            val icon1: String,
            val link1: String,
            val title1: String,
            val icon2: String,
            val link2: String,
            val title2: String,
            val icon3: String,
            val link3: String,
            val title3: String
    ) : HomeItem(), Parcelable {

        /**
         * Three entries, each an icon, link and title, all required.
         */
        override val type: Type = Type.KONETA

        /**
         * Written as three consecutive icon, link, title triples; CREATOR reads nine non-null
         * strings in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(icon1)
            dest.writeString(link1)
            dest.writeString(title1)
            dest.writeString(icon2)
            dest.writeString(link2)
            dest.writeString(title2)
            dest.writeString(icon3)
            dest.writeString(link3)
            dest.writeString(title3)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Koneta> = object : Parcelable.Creator<Koneta> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Koneta = Koneta(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<Koneta?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * FollowMe
     */
    @Suppress("unused")
    data class FollowMe(
            val dummy: Int = 0
    ) : HomeItem(), Parcelable {

        /**
         * dummy gives the data class the constructor property a data class requires; the item
         * itself carries no data.
         */
        override val type: Type = Type.FOLLOW_ME

        /**
         * Writes nothing, so dummy is not carried: any FollowMe comes back with dummy 0 after a
         * round trip.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<FollowMe> = object : Parcelable.Creator<FollowMe> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): FollowMe = FollowMe()

                override fun newArray(size: Int): Array<FollowMe?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * フッター
     */
    data class Footer(
            val title: String,
            val link: String
    ) : HomeItem(), Parcelable {

        /**
         * Same two-string shape as FooterSmall; only the type tag differs.
         */
        override val type: Type = Type.FOOTER

        /**
         * title then link; CREATOR reads them in that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(link)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Footer> = object : Parcelable.Creator<Footer> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Footer = Footer(
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<Footer?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 小フッター
     */
    data class FooterSmall(
            val title: String,
            val link: String
    ) : HomeItem(), Parcelable {

        /**
         * Structurally identical to Footer; the type alone distinguishes the two.
         */
        override val type: Type = Type.FOOTER_SMALL

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(link)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<FooterSmall> = object : Parcelable.Creator<FooterSmall> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): FooterSmall = FooterSmall(
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<FooterSmall?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * リンク
     */
    @Suppress("unused")
    data class Link(
            val icon1: String,
            val link1: String,
            val icon2: String,
            val link2: String
    ) : HomeItem(), Parcelable {

        /**
         * Two icon-and-link pairs, all required.
         */
        override val type: Type = Type.LINK

        /**
         * Written as icon1, link1, icon2, link2, matching the four readNonNullString calls in
         * CREATOR.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(icon1)
            dest.writeString(link1)
            dest.writeString(icon2)
            dest.writeString(link2)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Link> = object : Parcelable.Creator<Link> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Link = Link(
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString(),
                        parcel.readNonNullString()
                )

                override fun newArray(size: Int): Array<Link?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 区切り線
     */
    @Suppress("unused")
    data class Separator(
            val dummy: Int = 0
    ) : HomeItem(), Parcelable {

        /**
         * dummy exists only to satisfy the data-class rule; every Separator with the default value
         * is equal to every other.
         */
        override val type: Type = Type.SEPARATOR

        /**
         * Writes nothing, so no field survives parcelling; the reader builds a fresh default
         * instance.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Separator> = object : Parcelable.Creator<Separator> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): Separator = Separator()

                override fun newArray(size: Int): Array<Separator?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 行間の区切り線
     */
    @Suppress("unused")
    data class RowSeparator(
            val dummy: Int = 0
    ) : HomeItem(), Parcelable {

        /**
         * Like Separator, it carries no data beyond its type.
         */
        override val type: Type = Type.ROW_SEPARATOR

        /**
         * Empty, matching a createFromParcel that reads nothing.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<RowSeparator> = object : Parcelable.Creator<RowSeparator> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): RowSeparator = RowSeparator()

                override fun newArray(size: Int): Array<RowSeparator?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * 読み物セクションのヘッダ
     */
    @Suppress("unused")
    data class ReadingHeader(
            val title: String,
            val icon: String?,
            val link: String?
    ) : HomeItem(), Parcelable {

        /**
         * title is required, while icon and link may each be absent.
         */
        override val type: Type = Type.READING_HEADER

        /**
         * Writes the required title, then the two nullable fields, which writeString accepts as
         * null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(icon)
            dest.writeString(link)
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ReadingHeader> = object : Parcelable.Creator<ReadingHeader> {

                @SuppressLint("ParcelClassLoader")
                override fun createFromParcel(parcel: Parcel): ReadingHeader = ReadingHeader(
                        parcel.readNonNullString(),
                        parcel.readString(),
                        parcel.readString()
                )

                override fun newArray(size: Int): Array<ReadingHeader?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Members here are reachable unqualified from every nested class, which is how each equals
     * override calls isEqualStringArray.
     */
    companion object {

        /**
         * Gives content equality for two nullable arrays: both null is equal, exactly one null is
         * unequal, and otherwise the comparison is delegated.
         */
        fun isEqualStringArray(array1: Array<String>?, array2: Array<String>?): Boolean {
            return when {
                // Two null arrays count as equal, so items with no badges and no tags still
                // compare equal.
                array1 == null && array2 == null -> true
                // isEqualArray is reached only when both arguments are non-null. With one null and
                // one empty array, the else branch returns false.
                array1 != null && array2 != null -> array1.isEqualArray(array2)
                else -> false
            }
        }
    }
}
