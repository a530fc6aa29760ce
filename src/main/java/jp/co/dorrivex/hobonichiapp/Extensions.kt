/*
 * Stateless Kotlin extension helpers shared across the app for views, tabs, collections, dates,
 * strings, URLs, colors, accounts and bundle or parcel reads. They keep no state of their own. The
 * only shared data they read are the Preference flags, titles and bitmaps that setupTab uses to
 * decide each tab's content. The color helpers share one parser, so a bad color string quietly
 * becomes transparent instead of throwing.
 */
package jp.co.dorrivex.hobonichiapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.BadParcelableException
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseUser

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.main.TabFragmentPagerAdapter
import jp.co.dorrivex.hobonichiapp.preferences.Preference

/**
 * The lookup runs only on the first read and its result is cached, so the property must not be
 * read before the view's layout is in place.
 */
fun <T: View> View.bindView(@IdRes id: Int): Lazy<T> =
    lazy { findViewById<T>(id) }

/**
 * Returns the holder so the call can be chained where the holder is built. The position is read at
 * click time, so clicks while the holder has NO_POSITION, for example during removal, are dropped.
 */
fun <T: RecyclerView.ViewHolder> T.onClick(event: (View, position: Int, type: Int) -> Unit): T {
    itemView.setOnClickListener {
        if (adapterPosition != RecyclerView.NO_POSITION) {
            event(it, adapterPosition, itemViewType)
        }
    }
    return this
}

/**
 * Builds a custom view for an existing tab from one of three sources: the store icon in guide
 * mode, featured title and bitmaps from Preference, or the TabIndex defaults. It returns without
 * change if the tab is missing or the inflated root is not a FrameLayout.
 */
fun <T : Context> T.setupTab(
    tabLayout: TabLayout,
    tabIndex: TabFragmentPagerAdapter.TabIndex,
    clickListener: View.OnClickListener? = null,
    isGuide: Boolean = false) {

    val inflater = LayoutInflater.from(this)
    val tab = tabLayout.getTabAt(tabIndex.index) ?: return
    val container = inflater.inflate(R.layout.view_tab, tabLayout, false) as? FrameLayout ?: return
    val imageView = container.findViewById<ImageView>(R.id.tab_image)
    val titleView = container.findViewById<TextView>(R.id.tab_title)

    // For example, with isGuide false, Preference.isTab2Featured true and tabIndex RECOMMENDED,
    // the second branch runs and uses the tab2 title and bitmaps.
    if (isGuide && tabIndex == TabFragmentPagerAdapter.TabIndex.RECOMMENDED) {
        imageView.setImageResource(R.drawable.tab_store)
        titleView.setText(R.string.store_title)
    } else if (!isGuide &&
        (Preference.isTab2Featured && tabIndex == TabFragmentPagerAdapter.TabIndex.RECOMMENDED ||
                Preference.isFeatured && tabIndex == TabFragmentPagerAdapter.TabIndex.RANDOM)) {

        val stateDrawable = StateListDrawable()

        val tabTitle: String?
        val tabIconBitmap: Bitmap?
        val tabSelectedIconBitmap: Bitmap?

        when (tabIndex) {
            TabFragmentPagerAdapter.TabIndex.RECOMMENDED -> {
                // The title is asserted non-null, so a featured flag set without a stored title
                // throws NullPointerException.
                tabTitle = Preference.tab2Title!!
                tabIconBitmap = Preference.tab2IconBitmap
                tabSelectedIconBitmap = Preference.tab2SelectedIconBitmap
            }
            TabFragmentPagerAdapter.TabIndex.RANDOM -> {
                tabTitle = Preference.featuredTabTitle!!
                tabIconBitmap = Preference.featuredTabIconBitmap
                tabSelectedIconBitmap = Preference.featuredTabSelectedIconBitmap
            }
            else -> {
                return
            }
        }

        titleView.text = tabTitle
        // StateListDrawable uses the first state that matches, so the selected bitmap shows when
        // the tab is selected and the other bitmap shows otherwise.
        stateDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            BitmapDrawable(resources, tabSelectedIconBitmap)
        )
        stateDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            BitmapDrawable(resources, tabIconBitmap)
        )
        imageView.setImageDrawable(stateDrawable)
    } else {
        imageView.setImageResource(tabIndex.getDrawable())
        titleView.setText(tabIndex.getTitle())
    }

    tab.customView = null
    if (clickListener != null) container.setOnClickListener(clickListener)

    tabLayout.tabGravity = TabLayout.GRAVITY_FILL
    tab.customView = container
}

/**
 * instantiateItem returns the adapter's fragment for the position, and finishUpdate completes that
 * transaction. A missing adapter throws a bare Throwable, and an item that is not a Fragment
 * throws ClassCastException.
 */
@Throws(Throwable::class)
fun <T: ViewPager> T.getFragmentAt(position: Int): Fragment = this.let {

    if(it.adapter == null) {
        throw Throwable()
    }

    val adapter = it.adapter as PagerAdapter
    val fragment = adapter.instantiateItem(it, position) as Fragment
    adapter.finishUpdate(it)
    fragment
}

/**
 * Shuffles a copy, so the receiver is left untouched and a new read-only list is returned.
 */
fun <T> List<T>.shuffled(): List<T> = toMutableList().apply {
    shuffle()
}.toList()

/**
 * Compares elements in order with equals and stops at the first mismatch, so two empty lists count
 * as equal.
 */
infix fun <T> List<T>.isEqualList(other: List<T>): Boolean {
    if (this.size != other.size) return false
    forEachIndexed { index, o ->
        if (o != other[index]) return false
    }
    return true
}

fun <T> Array<T>.isEqualArray(other: Array<T>): Boolean {
    if (this.size != other.size) return false
    forEachIndexed { index, o ->
        if (o != other[index]) return false
    }
    return true
}

/**
 * Keeps the local year, month and day but rebuilds them as 12:00 UTC. For example, 23:30 local
 * time on day 5 becomes 12:00 UTC on day 5.
 */
fun <T : Date> T.normalizedDate(): Date {

    val calendar = Calendar.getInstance()
    calendar.time = this

    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH)
    val date = calendar.get(Calendar.DAY_OF_MONTH)

    // clear() zeroes minutes, seconds and milliseconds before the fields are set again.
    calendar.clear()
    calendar.timeZone = TimeZone.getTimeZone("UTC")

    calendar.set(Calendar.YEAR, year)
    calendar.set(Calendar.MONTH, month)
    calendar.set(Calendar.DAY_OF_MONTH, date)
    calendar.set(Calendar.HOUR_OF_DAY, 12)

    return calendar.time
}

fun String.toSpanned(): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
} else {
    @Suppress("DEPRECATION")
    Html.fromHtml(this)
}

fun String.sanitizedString(): String = this.replace("(^[\\p{Blank}]+)|([\\p{Blank}]+$)|([\\x00-\\x1F\\x7F])".toRegex(), "")

/**
 * Only the host and path are used, so any query or fragment is dropped. An input without a host or
 * path comes back unchanged.
 */
fun String.hoboappResizedImageURL(length: Int): String {
    val uri = Uri.parse(this) ?: return this
    val host = uri.host ?: return this
    val path = uri.path ?: return this
    if (host.isEmpty() || path.isEmpty()) return this

    return when {
        // This case is tested first because that host also ends with the wider suffix of the next
        // case. With length 200 and path /a.jpg, the result is .../resize/200x200/a.jpg.
        host.endsWith("www.1101.com") -> "https://www.1101.com/img/resize/$length" + "x$length$path"
        host.endsWith(".1101.com") || host.endsWith(".dokonoko.jp") ||
                host.endsWith(".ldkware.com") -> "https://www.1101.com/img/resize/$length" + "x$length" + "/$host$path"
        else -> this
    }
}

fun String.isHomeUrl(): Boolean {
    val uri = Uri.parse(this)
    return uri.isHome()
}

/**
 * Requires an exact, case-sensitive match of scheme, host and path, and ignores any query. A null
 * scheme, host or path fails the check.
 */
fun Uri.isHome(): Boolean {
    val schemes = arrayOf("http", "https")
    val hosts = arrayOf("www.mainsite.example", "mainsite.example")
    val paths = arrayOf("", "/", "/home.html", "/index.html", "/sp", "/sp/", "/m/")
    return schemes.contains(scheme) && hosts.contains(host) && paths.contains(path)
}

private fun colorFromString(color: String): Int = try {
    Color.parseColor(color)
} catch (ignore: Exception) {
    Color.TRANSPARENT
}

fun Drawable.overrideColor(color: String) = overrideColor(colorFromString(color))

/**
 * Drawable types other than these three are left unchanged.
 */
fun Drawable.overrideColor(colorInt: Int) {
    when (this) {
        is GradientDrawable -> {
            setColor(colorInt)
        }
        is ShapeDrawable -> {
            paint.color = colorInt
        }
        is ColorDrawable -> {
            color = colorInt
        }
    }
}

fun TextView.overrideTextColor(color: String) = setTextColor(colorFromString(color))

/**
 * Uses the first linked provider that does not map to GUEST, and returns GUEST only when there is
 * none.
 */
fun <T : FirebaseUser> T.getProviderType(): AccountManager.ProviderType {
    val providers = providerData.filter {
        AccountManager.ProviderType.getTypeOf(it.providerId) != AccountManager.ProviderType.GUEST
    }
    if (providers.isEmpty()) {
        return AccountManager.ProviderType.GUEST
    }
    return AccountManager.ProviderType.getTypeOf(providers.first().providerId)
}

fun <T: Fragment> T.getIntArgument(key: String, defaultValue: Int): Int =
        arguments?.getInt(key, defaultValue) ?: defaultValue
/**
 * Returns null when there are no arguments or the key is absent, so a caller can tell a missing
 * value from a stored zero.
 */
fun <T: Fragment> T.getIntArgument(key: String): Int? =
        arguments?.let {
            if (it.containsKey(key)) {
                it.getInt(key)
            } else {
                null
            }
        }

fun <T: Fragment> T.getBooleanArgument(key: String, defaultValue: Boolean): Boolean =
        arguments?.getBoolean(key, defaultValue) ?: defaultValue

fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * Turns an unexpected null into BadParcelableException, so a bad parcel fails at the read.
 */
fun Parcel.readNonNullString(): String =
        this.readString()?: throw BadParcelableException("Null is not expected")


fun <T: Parcelable> Parcel.readNonNullParcelable(loader: ClassLoader?): T =
        this.readParcelable<T>(loader)?: throw BadParcelableException("Null is not expected")
