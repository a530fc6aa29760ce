/*
 * Stores the app's settings in the default SharedPreferences and exposes them as Kotlin
 * properties. These cover guide-shown flags, notification topic flags, a developer URL, per-tab
 * update state, and the configuration of a featured tab and a second tab, including icons. Missing
 * values are encoded in two ways: nullable strings are stored as an empty string, and nullable
 * ints as an absent key. The featured-tab and second-tab settings are written as a group through
 * setFeatured and setTab2. Their icon Bitmaps are stored as Base64 text of a PNG, and every read
 * decodes them again.
 */
package jp.co.dorrivex.hobonichiapp.preferences

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.preference.PreferenceManager

import java.io.ByteArrayOutputStream

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.main.TabFragmentPagerAdapter

import kotlin.properties.Delegates

object Preference {
    /**
     * Created on first access to Preference, so DorrivexApp.context must already be set by then.
     */
    private val pref = PreferenceManager.getDefaultSharedPreferences(DorrivexApp.context)

    /**
     * Observable delegates read the stored value once, when Preference is initialised, and
     * afterwards return that in-memory copy. Each assignment, even of an unchanged value, runs the
     * callback, which writes the value back with apply. So a write made to the same key through
     * another SharedPreferences handle is not seen here.
     */
    var applicationGuideOnceLaunched: Boolean by Delegates.observable(pref.getBoolean(APPLICATION_GUIDE_ONCE_LAUNCHED_KEY, false)) { _, _, newValue ->
        pref.edit().putBoolean(APPLICATION_GUIDE_ONCE_LAUNCHED_KEY, newValue).apply()
    }

    var randomGuideOnceLaunched: Boolean by Delegates.observable(pref.getBoolean(RANDOM_GUIDE_ONCE_LAUNCHED_KEY, false)) { _, _, newValue ->
        pref.edit().putBoolean(RANDOM_GUIDE_ONCE_LAUNCHED_KEY, newValue).apply()
    }

    var favoritesGuideOnceLaunched: Boolean by Delegates.observable(pref.getBoolean(FAVORITES_GUIDE_ONCE_LAUNCHED_KEY, false)) { _, _, newValue ->
        pref.edit().putBoolean(FAVORITES_GUIDE_ONCE_LAUNCHED_KEY, newValue).apply()
    }

    /**
     * The topic flags take their keys from string resources rather than the constants below, and
     * the resource is looked up again on every write. When nothing is stored, darling, live and
     * store default to true, while event and event_kyoto default to false.
     */
    var topicDarlingSubscribed: Boolean by Delegates.observable(pref.getBoolean(DorrivexApp.context.getString(R.string.notifications_topic_darling_key), true)) { _, _, newValue ->
        pref.edit().putBoolean(DorrivexApp.context.getString(R.string.notifications_topic_darling_key), newValue).apply()
    }

    var topicLiveSubscribed: Boolean by Delegates.observable(pref.getBoolean(DorrivexApp.context.getString(R.string.notifications_topic_live_key), true)) { _, _, newValue ->
        pref.edit().putBoolean(DorrivexApp.context.getString(R.string.notifications_topic_live_key), newValue).apply()
    }

    var topicStoreSubscribed: Boolean by Delegates.observable(pref.getBoolean(DorrivexApp.context.getString(R.string.notifications_topic_store_key), true)) { _, _, newValue ->
        pref.edit().putBoolean(DorrivexApp.context.getString(R.string.notifications_topic_store_key), newValue).apply()
    }

    var topicEventSubscribed: Boolean by Delegates.observable(pref.getBoolean(DorrivexApp.context.getString(R.string.notifications_topic_event_key), false)) { _, _, newValue ->
        pref.edit().putBoolean(DorrivexApp.context.getString(R.string.notifications_topic_event_key), newValue).apply()
    }

    var topicEventKyotoSubscribed: Boolean by Delegates.observable(pref.getBoolean(DorrivexApp.context.getString(R.string.notifications_topic_event_kyoto_key), false)) { _, _, newValue ->
        pref.edit().putBoolean(DorrivexApp.context.getString(R.string.notifications_topic_event_kyoto_key), newValue).apply()
    }

    /**
     * When the key is absent, the given non-null default is returned, which is what the !! relies
     * on. A fixed default applies until something else is assigned.
     */
    var developerUrlOpenerUrl: String by Delegates.observable(pref.getString(DEVELOPER_URL_OPENER_URL_KEY, "https://www.app-home.example/home.html")!!) { _, _, newValue ->
        pref.edit().putString(DEVELOPER_URL_OPENER_URL_KEY, newValue).apply()
    }

    /**
     * setFeatured resets this flag to false on every call, whichever branch it takes.
     */
    var featuredGuideOnceLaunched: Boolean by Delegates.observable(pref.getBoolean(FEATURED_GUIDE_ONCE_LAUNCHED_KEY, false)) { _, _, newValue ->
        pref.edit().putBoolean(FEATURED_GUIDE_ONCE_LAUNCHED_KEY, newValue).apply()
    }

    /**
     * A new UpdateState is built on each read, and tabIndex is always the TODAY index rather than
     * a stored value. Changing fields on the returned object persists nothing; the whole object
     * must be assigned back here.
     */
    var homeUpdateState: UpdateState
        get() = UpdateState(
                tabIndex = TabFragmentPagerAdapter.TabIndex.TODAY.index,
                hasUpdate = pref.getBoolean(UPDATE_STATE_HOME_HAS_UPDATE_KEY, false),
                url = getNullableString(UPDATE_STATE_HOME_URL_KEY),
                notificationId = getNullableInt(UPDATE_STATE_HOME_NOTIFICATION_ID_KEY)
        )
        set(value) {
            // Only hasUpdate, url and notificationId are written, as three separate applies; the
            // tabIndex of the assigned object is ignored. For example, a url of null is written as
            // "" and reads back as null, and a notificationId of null removes the key.
            pref.edit()
                .putBoolean(UPDATE_STATE_HOME_HAS_UPDATE_KEY, value.hasUpdate)
                .apply()
            setNullableString(UPDATE_STATE_HOME_URL_KEY, value.url)
            setNullableInt(UPDATE_STATE_HOME_NOTIFICATION_ID_KEY, value.notificationId)
        }

    /**
     * Mirrors homeUpdateState, but uses the featured keys and fixes tabIndex to the RANDOM index.
     */
    var featuredUpdateState: UpdateState
        get() = UpdateState(
                tabIndex = TabFragmentPagerAdapter.TabIndex.RANDOM.index,
                hasUpdate = pref.getBoolean(UPDATE_STATE_FEATURED_HAS_UPDATE_KEY, false),
                url = getNullableString(UPDATE_STATE_FEATURED_URL_KEY),
                notificationId = getNullableInt(UPDATE_STATE_FEATURED_NOTIFICATION_ID_KEY)
        )
        set(value) {
            pref.edit()
                .putBoolean(UPDATE_STATE_FEATURED_HAS_UPDATE_KEY, value.hasUpdate)
                .apply()
            setNullableString(UPDATE_STATE_FEATURED_URL_KEY, value.url)
            setNullableInt(UPDATE_STATE_FEATURED_NOTIFICATION_ID_KEY, value.notificationId)
        }

    /**
     * Each getter reads SharedPreferences, and a stored empty string counts as missing. So the tab
     * is featured only when all four strings are stored and non-empty; guide texts and bitmaps are
     * not checked.
     */
    val isFeatured: Boolean
        get() =
            featuredWebUrl != null &&
                    featuredTabTitle != null &&
                    featuredTabIcon != null &&
                    featuredTabSelectedIcon != null

    /**
     * The topic also requires both the topic value and its display name, on top of the isFeatured
     * conditions.
     */
    val hasFeaturedTopic: Boolean
        get() = isFeatured && featuredFcmTopicValue != null && featuredFcmTopicDisplayName != null

    /**
     * タブ追加の設定と Bitmap を受け取って、タブ追加に必要なデータを保存します
     * タブの URL・タイトル・アイコンのいずれかが欠けていれば、タブの情報をすべて無いデータとして保存します
     */
    fun setFeatured(
            webUrl: String?,
            tabTitle: String?,
            tabIcon: String?,
            tabSelectedIcon: String?,
            fcmTopicValue: String?,
            fcmTopicDisplayName: String?,
            guideTitle: String?,
            guideMessage: String?,
            iconBitmap: Bitmap?,
            selectedIconBitmap: Bitmap?
    ) {
        // If any of the four required strings is null, every featured field is cleared, including
        // the optional ones passed in, so no partial tab configuration is left behind.
        if (
                webUrl == null ||
                tabTitle == null ||
                tabIcon == null ||
                tabSelectedIcon == null
        ) {
            featuredWebUrl = null
            featuredTabTitle = null
            featuredTabIcon = null
            featuredTabSelectedIcon = null
            featuredFcmTopicValue = null
            featuredFcmTopicDisplayName = null
            featuredGuideTitle = null
            featuredGuideMessage = null
            featuredTabIconBitmap = null
            featuredTabSelectedIconBitmap = null
        } else {
            // In this branch the optional values (topic, guide texts, bitmaps) are stored as
            // given, and a null simply clears its own key.
            featuredWebUrl = webUrl
            featuredTabTitle = tabTitle
            featuredTabIcon = tabIcon
            featuredTabSelectedIcon = tabSelectedIcon
            featuredFcmTopicValue = fcmTopicValue
            featuredFcmTopicDisplayName = fcmTopicDisplayName
            featuredGuideTitle = guideTitle
            featuredGuideMessage = guideMessage
            featuredTabIconBitmap = iconBitmap
            featuredTabSelectedIconBitmap = selectedIconBitmap
        }
        // Runs in both branches, so replacing or clearing the featured tab always marks its guide
        // as not yet launched.
        featuredGuideOnceLaunched = false
    }

    /**
     * Every accessor below goes straight to SharedPreferences on each get and set, through the
     * null-as-empty helpers, with no cached copy.
     */
    var featuredWebUrl: String?
        get() = getNullableString(FEATURED_WEB_URL_KEY)
        set(value) = setNullableString(FEATURED_WEB_URL_KEY, value)

    var featuredTabTitle: String?
        get() = getNullableString(FEATURED_TAB_TITLE_KEY)
        set(value) = setNullableString(FEATURED_TAB_TITLE_KEY, value)

    var featuredTabIcon: String?
        get() = getNullableString(FEATURED_TAB_ICON_KEY)
        set(value) = setNullableString(FEATURED_TAB_ICON_KEY, value)

    var featuredTabSelectedIcon: String?
        get() = getNullableString(FEATURED_TAB_SELECTED_ICON_KEY)
        set(value) = setNullableString(FEATURED_TAB_SELECTED_ICON_KEY, value)

    var featuredFcmTopicValue: String?
        get() = getNullableString(FEATURED_FCM_TOPIC_VALUE_KEY)
        set(value) = setNullableString(FEATURED_FCM_TOPIC_VALUE_KEY, value)

    var featuredFcmTopicDisplayName: String?
        get() = getNullableString(FEATURED_FCM_TOPIC_DISPLAY_NAME_KEY)
        set(value) = setNullableString(FEATURED_FCM_TOPIC_DISPLAY_NAME_KEY, value)

    var featuredGuideTitle: String?
        get() = getNullableString(FEATURED_GUIDE_TITLE_KEY)
        set(value) = setNullableString(FEATURED_GUIDE_TITLE_KEY, value)

    var featuredGuideMessage: String?
        get() = getNullableString(FEATURED_GUIDE_MESSAGE_KEY)
        set(value) = setNullableString(FEATURED_GUIDE_MESSAGE_KEY, value)

    /**
     * Each read decodes Base64 and then PNG again, and each write re-encodes the bitmap, so
     * repeated access does the full conversion every time.
     */
    var featuredTabIconBitmap: Bitmap?
        get() = getDecodedBitmap(FEATURED_TAB_ICON_BITMAP_KEY)
        set(value) = setEncodedBitmap(FEATURED_TAB_ICON_BITMAP_KEY, value)

    var featuredTabSelectedIconBitmap: Bitmap?
        get() = getDecodedBitmap(FEATURED_TAB_SELECTED_ICON_BITMAP_KEY)
        set(value) = setEncodedBitmap(FEATURED_TAB_SELECTED_ICON_BITMAP_KEY, value)

    /**
     * Unlike the other topic flags, this one is not delegated: it is read from SharedPreferences
     * on every access and defaults to false.
     */
    var topicFeaturedSubscribed: Boolean
        get() = pref.getBoolean(DorrivexApp.context.getString(R.string.notifications_topic_featured_key), false)
        set(value) = pref.edit().putBoolean(DorrivexApp.context.getString(R.string.notifications_topic_featured_key), value).apply()

    /**
     * Uses the same completeness rule as isFeatured, applied to the tab2 keys.
     */
    val isTab2Featured: Boolean
        get() =
            tab2WebUrl != null &&
                    tab2Title != null &&
                    tab2Icon != null &&
                    tab2SelectedIcon != null

    /**
     * Uses the all-or-nothing rule of setFeatured, but has no topic or guide fields and resets no
     * guide flag.
     */
    fun setTab2(
            webUrl: String?,
            tabTitle: String?,
            tabIcon: String?,
            tabSelectedIcon: String?,
            iconBitmap: Bitmap?,
            selectedIconBitmap: Bitmap?
    ) {
        if (
                webUrl == null ||
                tabTitle == null ||
                tabIcon == null ||
                tabSelectedIcon == null
        ) {
            tab2WebUrl = null
            tab2Title = null
            tab2Icon = null
            tab2SelectedIcon = null
            tab2IconBitmap = null
            tab2SelectedIconBitmap = null
        } else {
            tab2WebUrl = webUrl
            tab2Title = tabTitle
            tab2Icon = tabIcon
            tab2SelectedIcon = tabSelectedIcon
            tab2IconBitmap = iconBitmap
            tab2SelectedIconBitmap = selectedIconBitmap
        }
    }

    var tab2WebUrl: String?
        get() = getNullableString(TAB2_WEB_URL_KEY)
        set(value) = setNullableString(TAB2_WEB_URL_KEY, value)

    var tab2Title: String?
        get() = getNullableString(TAB2_TITLE_KEY)
        set(value) = setNullableString(TAB2_TITLE_KEY, value)

    var tab2Icon: String?
        get() = getNullableString(TAB2_ICON_KEY)
        set(value) = setNullableString(TAB2_ICON_KEY, value)

    var tab2SelectedIcon: String?
        get() = getNullableString(TAB2_SELECTED_ICON_KEY)
        set(value) = setNullableString(TAB2_SELECTED_ICON_KEY, value)

    var tab2IconBitmap: Bitmap?
        get() = getDecodedBitmap(TAB2_ICON_BITMAP_KEY)
        set(value) = setEncodedBitmap(TAB2_ICON_BITMAP_KEY, value)

    var tab2SelectedIconBitmap: Bitmap?
        get() = getDecodedBitmap(TAB2_SELECTED_ICON_BITMAP_KEY)
        set(value) = setEncodedBitmap(TAB2_SELECTED_ICON_BITMAP_KEY, value)

    // 空文字列は null として扱う
    private fun getNullableString(key: String): String? {
        // takeIf turns both an absent key and a stored "" into null, so a genuinely empty string
        // cannot be told apart from no value.
        return pref.getString(key, null)?.takeIf(String::isNotEmpty)
    }

    private fun setNullableString(key: String, value: String?) {
        // null is written as "" rather than by removing the key, which is why getNullableString
        // must map "" back to null.
        pref.edit().putString(key, value ?: "").apply()
    }

    private fun getNullableInt(key: String): Int? {
        val pref = this.pref
        // The contains check is needed because getInt with default 0 could not tell a stored 0
        // from a missing key. getInt throws ClassCastException if the key holds a non-int value.
        return if (pref.contains(key)) pref.getInt(key, 0) else null
    }

    private fun setNullableInt(key: String, value: Int?) {
        if (value == null) {
            // Removing the key is how null is represented for ints, matching the contains check in
            // getNullableInt.
            pref.edit().remove(key).apply()
        } else {
            pref.edit().putInt(key, value).apply()
        }
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text, whereas
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
     */
    private fun getDecodedBitmap(key: String): Bitmap? =
            getNullableString(key)?.let { image ->
                Base64.decode(image, Base64.DEFAULT).let { imageBytes ->
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                }
            }

    /**
     * A null bitmap becomes a null string, which setNullableString stores as "", so the getter
     * returns null for it.
     */
    private fun setEncodedBitmap(key: String, value: Bitmap?) =
            setNullableString(
                    key,
                    value?.let { image ->
                        ByteArrayOutputStream().let { stream ->
                            image.compress(Bitmap.CompressFormat.PNG, 100, stream)
                            // Base64.DEFAULT inserts line breaks into long output, and decoding
                            // with the same DEFAULT flag accepts them.
                            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                        }
                    }
            )

    /**
     * These strings are the names under which values already live on devices, so renaming one
     * makes the stored value unreachable and falls back to the default.
     */
    private const val APPLICATION_GUIDE_ONCE_LAUNCHED_KEY = "applicationGuideOnceLaunched"
    private const val RANDOM_GUIDE_ONCE_LAUNCHED_KEY = "randomGuideOnceLaunched"
    private const val FAVORITES_GUIDE_ONCE_LAUNCHED_KEY = "favoritesGuideOnceLaunched"
    private const val DEVELOPER_URL_OPENER_URL_KEY = "developerUrlOpenerUrl"

    private const val FEATURED_GUIDE_ONCE_LAUNCHED_KEY = "featuredGuideOnceLaunched"
    private const val FEATURED_WEB_URL_KEY = "featuredWebUrl"
    private const val FEATURED_TAB_TITLE_KEY = "featuredTabTitle"
    private const val FEATURED_TAB_ICON_KEY = "featuredTabIcon"
    private const val FEATURED_TAB_SELECTED_ICON_KEY = "featuredTabSelectedIcon"
    private const val FEATURED_FCM_TOPIC_VALUE_KEY = "featuredFcmTopicValue"
    private const val FEATURED_FCM_TOPIC_DISPLAY_NAME_KEY = "featuredFcmTopicDisplayName"
    private const val FEATURED_GUIDE_TITLE_KEY = "featuredGuideTitle"
    private const val FEATURED_GUIDE_MESSAGE_KEY = "featuredGuideMessage"
    private const val FEATURED_TAB_ICON_BITMAP_KEY = "featuredTabIconBitmap"
    private const val FEATURED_TAB_SELECTED_ICON_BITMAP_KEY =
            "featuredTabSelectedIconBitmap"

    private const val TAB2_WEB_URL_KEY = "tab2WebUrl"
    private const val TAB2_TITLE_KEY = "tab2Title"
    private const val TAB2_ICON_KEY = "tab2Icon"
    private const val TAB2_SELECTED_ICON_KEY = "tab2SelectedIcon"
    private const val TAB2_ICON_BITMAP_KEY = "tab2IconBitmap"
    private const val TAB2_SELECTED_ICON_BITMAP_KEY = "tab2SelectedIconBitmap"

    /**
     * The update-state keys begin with a capital letter, unlike the others; they must stay exactly
     * as written to match existing data.
     */
    private const val UPDATE_STATE_HOME_HAS_UPDATE_KEY = "UpdateStateHomeHasUpdate"
    private const val UPDATE_STATE_HOME_URL_KEY = "UpdateStateHomeUrl"
    private const val UPDATE_STATE_HOME_NOTIFICATION_ID_KEY = "UpdateStateHomeNotificationId"
    private const val UPDATE_STATE_FEATURED_HAS_UPDATE_KEY = "UpdateStateFeaturedHasUpdate"
    private const val UPDATE_STATE_FEATURED_URL_KEY = "UpdateStateFeaturedUrl"
    private const val UPDATE_STATE_FEATURED_NOTIFICATION_ID_KEY = "UpdateStateFeaturedNotificationId"

    /**
     * A plain holder used only to pass update state to and from the two UpdateState properties.
     * Its mutable fields persist nothing until the object is assigned back.
     */
    class UpdateState(
            val tabIndex: Int,
            var hasUpdate: Boolean = false,
            var url: String? = null,
            var notificationId: Int? = null
    )
}
