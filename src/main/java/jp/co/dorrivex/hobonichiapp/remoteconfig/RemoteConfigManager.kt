/*
 * Reads the second tab's and the featured tab's settings from Firebase Remote Config, compares
 * them with the copies kept in Preference, and on a change either clears the stored copy or
 * downloads both tab icons with Picasso before saving everything. fetch drives the flow: after a
 * successful fetch and activation it checks the two tabs independently, and each check ends by
 * decrementing the shared counter fetchingRemoteConfig. The counter starts at 2, and while it is
 * above zero new fetch calls are ignored. The caller's callback receives the index of a tab whose
 * stored configuration was replaced or cleared.
 */
package jp.co.dorrivex.hobonichiapp.remoteconfig

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import jp.co.dorrivex.hobonichiapp.main.TabFragmentPagerAdapter
import jp.co.dorrivex.hobonichiapp.messaging.MessagingManager
import jp.co.dorrivex.hobonichiapp.preferences.Preference

// リモートコンフィグ
private const val FEATURED_PREFIX = "featured"

// Featuredタブ用キー
private const val FEATURED_WEB_URL_KEY = FEATURED_PREFIX + "_web_url"
private const val FEATURED_TAB_TITLE_KEY = FEATURED_PREFIX + "_tab_title"
private const val FEATURED_TAB_ICON_KEY = FEATURED_PREFIX + "_tab_icon"
private const val FEATURED_TAB_SELECTED_ICON_KEY = FEATURED_PREFIX + "_tab_selected_icon"
private const val FEATURED_FCM_TOPIC_VALUE_KEY = FEATURED_PREFIX + "_fcm_topic_value"
private const val FEATURED_FCM_TOPIC_DISPLAY_NAME_KEY = FEATURED_PREFIX + "_fcm_topic_display_name"
private const val FEATURED_GUIDE_TITLE = FEATURED_PREFIX + "_guide_title"
private const val FEATURED_GUIDE_MESSAGE = FEATURED_PREFIX + "_guide_message"

private const val TAB2_PREFIX = "tab2"

// 2番目のタブ用キー
private const val TAB2_WEB_URL_KEY = TAB2_PREFIX + "_web_url"
private const val TAB2_TITLE_KEY = TAB2_PREFIX + "_title"
private const val TAB2_ICON_KEY = TAB2_PREFIX + "_icon"
private const val TAB2_SELECTED_ICON_KEY = TAB2_PREFIX + "_selected_icon"

// リモートコンフィグ
object RemoteConfigManager {
    /**
     * Number of tab checks still running in the current fetch. It is set to 2 and lowered once per
     * tab, either directly in fetch or later by loadIcons or its timeout.
     */
    private var fetchingRemoteConfig = 0

    // Featured
    private val featuredWebUrl: String?
        get() = remoteConfigValue(FEATURED_WEB_URL_KEY)

    /**
     * Like every getter here, this reads Remote Config again on each access, so it reflects the
     * last activated values, and an empty string comes back as null.
     */
    private val featuredTabTitle: String?
        get() = remoteConfigValue(FEATURED_TAB_TITLE_KEY)

    private val featuredTabIcon: String?
        get() = remoteConfigValue(FEATURED_TAB_ICON_KEY)

    private val featuredTabSelectedIcon: String?
        get() = remoteConfigValue(FEATURED_TAB_SELECTED_ICON_KEY)

    private val featuredFcmTopicValue: String?
        get() = remoteConfigValue(FEATURED_FCM_TOPIC_VALUE_KEY)

    private val featuredFcmTopicDisplayName: String?
        get() = remoteConfigValue(FEATURED_FCM_TOPIC_DISPLAY_NAME_KEY)

    private val featuredGuideTitle: String?
        get() = remoteConfigValue(FEATURED_GUIDE_TITLE)

    private val featuredGuideMessage: String?
        get() = remoteConfigValue(FEATURED_GUIDE_MESSAGE)

    private val tab2WebUrl: String?
        get() = remoteConfigValue(TAB2_WEB_URL_KEY)

    private val tab2Title: String?
        get() = remoteConfigValue(TAB2_TITLE_KEY)

    private val tab2Icon: String?
        get() = remoteConfigValue(TAB2_ICON_KEY)

    private val tab2SelectedIcon: String?
        get() = remoteConfigValue(TAB2_SELECTED_ICON_KEY)

    /**
     * Returns the default app's shared instance on each access, so no instance is stored here.
     */
    private val rcInstance: FirebaseRemoteConfig
        get() = FirebaseRemoteConfig.getInstance()

    /**
     * Remote Configの設定
     */
    fun setupRemoteConfig() {
        // No options are set, so the library's default fetch settings apply.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()

        val rc = rcInstance
        rc.setConfigSettingsAsync(configSettings)
        // Defaults are empty strings, which remoteConfigValue turns into null, so the tabs stay
        // disabled until the server supplies values.
        rc.setDefaultsAsync(remoteConfigDefaultMap)
    }

    /**
     * Remote Configのフェッチ
     * @param context Context
     * @param callback 取得した際のコールバック
     */
    fun fetch(context: Context, callback: (tabIndex: Int) -> Unit) {
        // A fetch is still running, so this call does nothing and its callback never fires.
        if (fetchingRemoteConfig > 0) return
        // 2番目のタブとFeaturedタブの処理がそれぞれ終わるたびに1ずつ減らす
        fetchingRemoteConfig = 2

        val rc = rcInstance
        // 3600 is the cache expiration in seconds, so values fetched within the last hour are
        // reused instead of requested again.
        rc.fetch(3600)
            // Activation is awaited, so the values read below are the fetched ones.
            .continueWithTask { task -> if (task.isSuccessful) rc.activate().continueWithTask { task } else task }
            .addOnCompleteListener listener@{ task ->
                if (!task.isSuccessful) {
                    // On a failed fetch or activation, both tab checks are released at once,
                    // returning the counter to 0.
                    fetchingRemoteConfig -= 2
                    return@listener
                }

                // The tab is on only when all four keys are non-empty. One missing icon URL turns
                // it off.
                val isTab2Featured = tab2WebUrl != null && tab2Title != null && tab2Icon != null && tab2SelectedIcon !=null
                // Changed means the on/off state flipped, or both are on and any value differs.
                // Example: stored off and remote fully set gives true; stored off and remote
                // partial gives false.
                val hasTab2Changed = isTab2Featured != Preference.isTab2Featured ||
                        isTab2Featured && Preference.isTab2Featured && (
                                tab2WebUrl != Preference.tab2WebUrl ||
                                        tab2Title != Preference.tab2Title ||
                                        tab2Icon != Preference.tab2Icon ||
                                        tab2SelectedIcon != Preference.tab2SelectedIcon
                                )

                // Only four keys decide whether the tab is on, but the topic and guide values also
                // count as changes below.
                val isFeatured = featuredWebUrl != null && featuredTabTitle != null && featuredTabIcon != null &&
                        featuredTabSelectedIcon != null
                val hasFeaturedChanged = isFeatured != Preference.isFeatured ||
                        isFeatured && Preference.isFeatured && (
                                featuredWebUrl != Preference.featuredWebUrl ||
                                featuredTabTitle != Preference.featuredTabTitle ||
                                featuredTabIcon != Preference.featuredTabIcon ||
                                featuredTabSelectedIcon != Preference.featuredTabSelectedIcon ||
                                featuredFcmTopicValue != Preference.featuredFcmTopicValue ||
                                featuredFcmTopicDisplayName != Preference.featuredFcmTopicDisplayName ||
                                featuredGuideTitle != Preference.featuredGuideTitle ||
                                featuredGuideMessage != Preference.featuredGuideMessage
                                )

                if (hasTab2Changed) {
                    if (isTab2Featured) {
                        // loadIcons decrements the counter itself and calls the callback only
                        // after both bitmaps are saved.
                        loadIcons(context, TabFragmentPagerAdapter.TabIndex.RECOMMENDED.index, callback)
                    } else {
                        // Clears the stored values and both bitmaps before the caller is told to
                        // rebuild this tab.
                        Preference.setTab2(null, null, null, null, null, null)
                        callback(TabFragmentPagerAdapter.TabIndex.RECOMMENDED.index)
                        fetchingRemoteConfig--
                    }
                } else {
                    fetchingRemoteConfig--
                }

                if (hasFeaturedChanged) {
                    if (isFeatured) {
                        loadIcons(context, TabFragmentPagerAdapter.TabIndex.RANDOM.index, callback)
                    } else {
                        // Must run before setFeatured clears the stored topic, otherwise the old
                        // topic name would be lost.
                        unsubscribeTopic(Preference.featuredFcmTopicValue)
                        Preference.setFeatured(null, null, null, null, null, null, null, null, null, null)

                        callback(TabFragmentPagerAdapter.TabIndex.RANDOM.index)
                        fetchingRemoteConfig--
                    }
                } else {
                    fetchingRemoteConfig--
                }
            }
    }

    /**
     * Remote Config Defaultsのマップ
     */
    private val remoteConfigDefaultMap: Map<String, Any>
        get() {
            // The tab2 keys, the selected icon and the guide keys get no entry. getString returns
            // an empty string for them until fetched values exist.
            val map = mutableMapOf<String, Any>()
            map[FEATURED_WEB_URL_KEY] = ""
            map[FEATURED_TAB_TITLE_KEY] = ""
            map[FEATURED_TAB_ICON_KEY] = ""
            map[FEATURED_FCM_TOPIC_VALUE_KEY] = ""
            map[FEATURED_FCM_TOPIC_DISPLAY_NAME_KEY] = ""
            return map.toMap()
        }

    /**
     * Remote Configの指定キーに対応する値
     * @param key キー
     * @return 対応するString、無ければnull
     */
    private fun remoteConfigValue(key: String): String? {
        val rc = rcInstance
        // Collapses an unset or empty value to null, which the on/off checks in fetch depend on.
        return rc.getString(key).takeIf { it.isNotEmpty() }
    }

    /**
     * The subscription flag is cleared even when no topic was stored.
     */
    private fun unsubscribeTopic(topic: String?) {
        topic?.let {
            MessagingManager.subscribeTopic(it, subscribe = false, log = false)
        }

        Preference.topicFeaturedSubscribed = false
    }

    private fun loadIcons(context: Context, tabIndex: Int, callback: (tabIndex: Int) -> Unit) {
        val icon: String
        val selectedIcon: String
        val loadingStatus = IconLoadingStatus()
        val selectedLoadingStatus = IconLoadingStatus()
        // 32 dp converted to pixels, for example density 3.0 gives 96 px square icons.
        val iconSize = (32 * context.resources.displayMetrics.density).toInt()
        // Only the two known tabs are handled. For any other index this returns without
        // decrementing the counter.
        when (tabIndex) {
            TabFragmentPagerAdapter.TabIndex.RECOMMENDED.index -> {
                icon = tab2Icon!!
                selectedIcon = tab2SelectedIcon!!
            }
            TabFragmentPagerAdapter.TabIndex.RANDOM.index -> {
                icon = featuredTabIcon!!
                selectedIcon = featuredTabSelectedIcon!!
            }
            else -> return
        }

        var timer: Handler? = null
        var timerRunnable: Runnable? = null

        // Each target calls this, but it acts only once both icons have finished. A failed icon
        // still counts as finished, so the counter drops even when nothing is saved.
        val finishLoadIcon = {
            if (loadingStatus.loaded && selectedLoadingStatus.loaded) {
                timerRunnable?.let {
                    timer?.removeCallbacks(it)
                    timerRunnable = null
                }

                timer = null

                // If either bitmap is missing, nothing is stored and the callback is skipped, so
                // Preference keeps its old values.
                if (loadingStatus.bitmap != null && selectedLoadingStatus.bitmap != null) {
                    when (tabIndex) {
                        TabFragmentPagerAdapter.TabIndex.RECOMMENDED.index -> {
                            // Values are read from Remote Config again here, so they are the
                            // currently activated ones, not a snapshot taken when the loads
                            // started.
                            Preference.setTab2(tab2WebUrl, tab2Title, tab2Icon, tab2SelectedIcon, loadingStatus.bitmap, selectedLoadingStatus.bitmap)
                        }
                        TabFragmentPagerAdapter.TabIndex.RANDOM.index -> {
                            Preference.setFeatured(
                                featuredWebUrl, featuredTabTitle, featuredTabIcon, featuredTabSelectedIcon,
                                featuredFcmTopicValue, featuredFcmTopicDisplayName,
                                featuredGuideTitle, featuredGuideMessage,
                                loadingStatus.bitmap, selectedLoadingStatus.bitmap
                            )
                        }
                    }

                    callback(tabIndex)
                }

                fetchingRemoteConfig--
            }
        }

        // A local class so each target can reach finishLoadIcon and the status object it updates.
        class LoadIconTarget(val loadingStatus: IconLoadingStatus) : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                this.loadingStatus.loaded = true
                this.loadingStatus.bitmap = bitmap
                finishLoadIcon()
            }

            /**
             * The bitmap stays null, which blocks saving in finishLoadIcon.
             */
            override fun onBitmapFailed(error: Exception, errorDrawable: Drawable?) {
                this.loadingStatus.loaded = true
                finishLoadIcon()
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }

        // Each download writes into its own status object, and whichever finishes second triggers
        // the save.
        val target = LoadIconTarget(loadingStatus)
        Picasso.get().load(icon).resize(iconSize, iconSize).into(target)

        val selectedTarget = LoadIconTarget(selectedLoadingStatus)
        Picasso.get().load(selectedIcon).resize(iconSize, iconSize).into(selectedTarget)

        // 読み込みが終わらない場合は5秒で打ち切る
        timerRunnable = Runnable {
            // Cancelling stops both targets from calling finishLoadIcon, so this runnable makes
            // the only decrement for this tab and nothing is saved.
            Picasso.get().cancelRequest(target)
            Picasso.get().cancelRequest(selectedTarget)
            fetchingRemoteConfig--
        }

        // The Handler is bound to the main looper, so the timeout runs on the main thread. It is
        // not posted when both icons came from the memory cache and have already finished.
        if (!(loadingStatus.loaded && selectedLoadingStatus.loaded)) timerRunnable?.let {
            timer = Handler(Looper.getMainLooper())
            timer?.postDelayed(it, 5000)
        }
    }

    /**
     * Per-icon result. loaded becomes true on success or failure, and bitmap is non-null only on
     * success.
     */
    private class IconLoadingStatus {
        var loaded = false
        var bitmap: Bitmap? = null
    }
}
