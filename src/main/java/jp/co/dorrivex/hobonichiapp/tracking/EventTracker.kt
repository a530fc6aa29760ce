/*
 * Sends analytics events and user properties to Firebase Analytics. The nested enums hold event
 * names and parameter names behind a shared key property. Each public log function picks the keys
 * it needs and builds a parameter map. It then hands the map either to sendCustom, which logs the
 * event under its own name, or to sendContentView, which logs a "view_item" event with an item id
 * and category. Content ids pass through truncateContentId first. No state is kept between calls,
 * and each call fetches the analytics instance from the application context.
 */
package jp.co.dorrivex.hobonichiapp.tracking

import android.net.Uri
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.recommended.RecommendedItem

object EventTracker {

    /**
     * Every enum below implements this, so the log functions can read any event or parameter name
     * the same way through key.
     */
    interface AnalyticsEvent { val key: String }


    enum class AnalyticsViewEvent: AnalyticsEvent {
        HOME { override val key = "homeView" },
    }

    enum class AnalyticsHomeEvent: AnalyticsEvent {
        DARLING_SHOW_ALL { override val key = "homeDarlingShowAll" },
        FILTER { override val key = "homeFilter" },
        SEARCH { override val key = "homeSearch" }
    }

    enum class AnalyticsContentTypeTab: AnalyticsEvent {
        HOME { override val key = "home" },
        RECOMMENDED { override val key = "recommended" },
        RANDOM { override val key = "random" },
        STORE { override val key = "store" }
    }

    /**
     * Parameter names used by the home filter, home search, recommended and random events.
     */
    enum class AnalyticsEventParameter: AnalyticsEvent {
        TAG { override val key = "tag" },
        WORD { override val key = "word" },
        RECOMMENDED_CELL_TYPE { override val key = "recommendedCellType" },
        RANDOM_PAGE { override val key = "randomPage" },
    }

    /**
     * rawValue copies the matching RecommendedItem.Type value, which lets logRecommendedContent
     * turn an Int cell type into its key.
     */
    enum class AnalyticsEventRecommendedCellType(val rawValue: Int): AnalyticsEvent {
        HALF_IMAGE_TEXT(RecommendedItem.Type.HALF_IMAGE_TEXT.rawValue) { override val key = "half_image_text" },
        HALF_TEXT(RecommendedItem.Type.HALF_TEXT.rawValue) { override val key = "half_text" },
        IMAGE_TEXT(RecommendedItem.Type.IMAGE_TEXT.rawValue) { override val key = "image_text" },
        TEXT(RecommendedItem.Type.TEXT.rawValue) { override val key = "text" },
        TEXT_IMAGE(RecommendedItem.Type.TEXT_IMAGE.rawValue) { override val key = "text_image" }
    }

    enum class AnalyticsNotificationEventParameter: AnalyticsEvent {
        URL { override val key = "url" }
    }

    enum class AnalyticsNotificationEvent: AnalyticsEvent {
        OPEN { override val key = "notificationOpen" },
        OPEN_URL { override val key = "notificationOpenUrl" }
    }

    enum class AnalyticsWebErrorEvent: AnalyticsEvent {
        ERROR { override val key = "web_general_error" },
        HTTP_ERROR { override val key = "web_http_error" },
        SSL_ERROR { override val key = "web_ssl_error" },
        MIXED_CONTENT_ERROR { override val key = "web_mixed_content_error" }
    }

    enum class AnalyticsWebErrorParameter: AnalyticsEvent {
        WEB_ERROR_DESCRIPTION { override val key = "webErrorDescription" },
        WEB_ERROR_URL { override val key = "webErrorURL" }
    }

    /**
     * Selected one-to-one from DatabaseManager.Error values in logDatabaseErrorEvent.
     */
    enum class AnalyticsDatabaseErrorEvent: AnalyticsEvent {
        ACCOUNT_NOT_AVAILABLE { override val key = "database_account_not_available_error" },
        PARAMETER { override val key = "database_parameter_error" },
        DB { override val key = "database_db_error" },
        CALLBACK_NOT_CALLED { override val key = "database_callback_not_called" }
    }

    enum class AnalyticsDatabaseErrorParameter: AnalyticsEvent {
        CODE { override val key = "databaseErrorCode" },
        MESSAGE { override val key = "databaseErrorMessage" },
        DETAILS { override val key = "databaseErrorDetails" },
        USER_ID { override val key = "databaseErrorUserId" }
    }

    /**
     * Each attribute value must be a String, Int or Float. Any other type, including null, throws
     * IllegalStateException before anything is logged. A null or empty map logs the event with an
     * empty bundle.
     */
    private fun sendCustom(eventName: String, attributes: Map<String, Any?>? = null) {
        val analytics = FirebaseAnalytics.getInstance(DorrivexApp.context)

        val params = Bundle()
        attributes?.forEach { (name, value) ->
            when (value) {
                is String -> params.putString(name, value)
                is Int -> params.putInt(name, value)
                is Float -> params.putFloat(name, value)
                else -> throw IllegalStateException("unsupported value type")
            }
        }

        analytics.logEvent(eventName, params)
    }

    /**
     * item_id and item_category are put first, so an attribute with either name would overwrite
     * them. Attribute values follow the same type rules as in sendCustom.
     */
    private fun sendContentView(contentId: String, contentType: String, attributes: Map<String, Any?>? = null) {
        val analytics = FirebaseAnalytics.getInstance(DorrivexApp.context)

        val params = Bundle()
        params.putString("item_id", contentId)
        params.putString("item_category", contentType)
        attributes?.forEach { (name, value) ->
            when (value) {
                is String -> params.putString(name, value)
                is Int -> params.putInt(name, value)
                is Float -> params.putFloat(name, value)
                else -> throw IllegalStateException("unsupported value type")
            }
        }

        // Every content tab logs under this one event name, and item_category is what tells the
        // tabs apart.
        analytics.logEvent("view_item", params)
    }

    fun logViewEvent(event: AnalyticsViewEvent) {
        sendCustom(event.key)
    }

    /**
     * The URL is shortened to host and path before logging, so query strings and anchors are not
     * sent.
     */
    fun logHomeContent(contentIdIn: String) {
        val contentId = truncateContentId(contentIdIn)
        sendContentView(contentId, AnalyticsContentTypeTab.HOME.key)
    }

    fun logHomeDarlingShowAllEvent() {
        sendCustom(AnalyticsHomeEvent.DARLING_SHOW_ALL.key)
    }

    fun logHomeFilter(tagValue: String) {
        val param = mapOf(Pair(AnalyticsEventParameter.TAG.key, tagValue))
        sendCustom(AnalyticsHomeEvent.FILTER.key, param)
    }

    fun logHomeSearch(wordValue: String) {
        val param = mapOf(Pair(AnalyticsEventParameter.WORD.key, wordValue))
        sendCustom(AnalyticsHomeEvent.SEARCH.key, param)
    }

    fun logRecommendedContent(contentIdIn: String, cellType: Int, row: Int) {
        val contentId = truncateContentId(contentIdIn)
        // A cell type with no matching rawValue gives an empty list, and the function returns
        // without logging anything.
        val cellTypeParam = AnalyticsEventRecommendedCellType.values().filter { it.rawValue == cellType }
        if (cellTypeParam.isEmpty()) {
            return
        }
        val param = mapOf(Pair(AnalyticsEventParameter.RECOMMENDED_CELL_TYPE.key, cellTypeParam.first().key))
        sendContentView(contentId, AnalyticsContentTypeTab.RECOMMENDED.key, param)
    }

    fun logRandomContent(contentIdIn: String, page: Int) {
        val contentId = truncateContentId(contentIdIn)
        // Pages are grouped into buckets of three using integer division, which truncates toward
        // zero. Pages beyond ±10 fall into the open-ended buckets. For example, page 4 gives
        // (5/3)*3-1 = 2, so "2-4", and page 10 gives "8-10". Page -5 gives (-6/3)*3+1 = -5, so
        // "-7:-5", and page 0 gives "-1:1".
        val pageValue: String = when {
            page < -10 -> "…:-11"
            page > 10 -> "11:…"
            page > 0 -> {
                val max = ((page + 1) / 3) * 3 - 1
                "$max-${max + 2}"
            }
            else -> {
                val min = ((page - 1) / 3) * 3 + 1
                "${min - 2}:$min"
            }
        }
        val param = mapOf(Pair(AnalyticsEventParameter.RANDOM_PAGE.key, pageValue))
        sendContentView(contentId, AnalyticsContentTypeTab.RANDOM.key, param)
    }

    fun logStoreContent(contentIdIn: String) {
        val contentId = truncateContentId(contentIdIn)
        sendContentView(contentId, AnalyticsContentTypeTab.STORE.key)
    }

    /**
     * A null url logs OPEN with an empty map. Otherwise the url is added as a parameter and
     * OPEN_URL is logged.
     */
    fun logNotificationOpen(url: String?) {
        val param = mutableMapOf<String, String>()
        val event = url?.let {
            param[AnalyticsNotificationEventParameter.URL.key] = it
            AnalyticsNotificationEvent.OPEN_URL
        } ?: AnalyticsNotificationEvent.OPEN
        sendCustom(event.key, param.toMap())
    }

    /**
     * Sets two user properties rather than logging an event. Callers should run it after any
     * change to the subscription flags in Preference.
     */
    fun logTopicSubscriptions() {
        val analytics = FirebaseAnalytics.getInstance(DorrivexApp.context)
        val topics = mutableListOf<String>().apply {
            if (Preference.topicDarlingSubscribed) add("darling")
            if (Preference.topicLiveSubscribed) add("event")
            if (Preference.topicStoreSubscribed) add("store")
            if (Preference.topicEventSubscribed) add("event2")
            if (Preference.topicEventKyotoSubscribed) add("kyoto")
        }.run {
            // Names are sorted so the same set always gives the same string. With darling and
            // store subscribed the value is "darling,store", and all five names give a
            // 32-character value that fits the 36-character cut. When none is subscribed the value
            // is null, and Firebase removes the property.
            if (isNotEmpty()) { sort(); joinToString(",").take(36) } else null
        }
        analytics.setUserProperty("subscribedTopics", topics)
        // The featured topic is reported only when a featured topic exists and is subscribed.
        // Otherwise null clears the property.
        val featured = if (Preference.hasFeaturedTopic && Preference.topicFeaturedSubscribed) {
            Preference.featuredFcmTopicValue
        } else {
            null
        }
        analytics.setUserProperty("subscribedFeatured", featured?.take(36))
    }

    /**
     * A null message or url is left out of the map rather than stored as null, because sendCustom
     * would throw on a null value.
     */
    fun logWebErrorEvent(event: AnalyticsWebErrorEvent, message: String?, url: String?) {
        val param = mutableMapOf<String, String>().apply {
            message?.let { this[AnalyticsWebErrorParameter.WEB_ERROR_DESCRIPTION.key] = it }
            url?.let { this[AnalyticsWebErrorParameter.WEB_ERROR_URL.key] = it }
        }.toMap()
        sendCustom(event.key, param)
    }

    /**
     * Only DB_ERROR and CALLBACK_NOT_CALLED add parameters; the other two errors log their event
     * with an empty map.
     */
    fun logDatabaseErrorEvent(error: DatabaseManager.Error) {
        var eventParam = mutableMapOf<String, Any>()
        val event = when (error) {
            DatabaseManager.Error.ACCOUNT_NOT_AVAILABLE -> AnalyticsDatabaseErrorEvent.ACCOUNT_NOT_AVAILABLE
            DatabaseManager.Error.PARAM_ERROR -> AnalyticsDatabaseErrorEvent.PARAMETER
            DatabaseManager.Error.DB_ERROR -> {
                // If dbError is null, the DB event is still logged, but with no code, message or
                // details.
                error.dbError?.apply {
                    eventParam[AnalyticsDatabaseErrorParameter.CODE.key] = code
                    eventParam[AnalyticsDatabaseErrorParameter.MESSAGE.key] = message
                    eventParam[AnalyticsDatabaseErrorParameter.DETAILS.key] = details
                }
                AnalyticsDatabaseErrorEvent.DB
            }
            DatabaseManager.Error.CALLBACK_NOT_CALLED -> {
                // A missing user id is sent as "None", so the parameter is never null.
                eventParam[AnalyticsDatabaseErrorParameter.USER_ID.key] = AccountManager.userId ?: "None"
                AnalyticsDatabaseErrorEvent.CALLBACK_NOT_CALLED
            }
        }
        sendCustom(event.key, eventParam.toMap())
    }

    // NOTE: reduces an http(s) url to its host and path, dropping query parameters and anchor tag.
    private fun truncateContentId(contentId: String) = Uri.parse(contentId).let { uri: Uri ->
        uri.scheme?.let { scheme ->
            if (scheme == "http" || scheme == "https") {
                val host = uri.host
                // A missing path becomes an empty string, so a URL with only a host gives "host -
                // ".
                val urlPath = uri.path ?: ""
                when (host) {
                    "www.app-publisher.example" -> urlPath
                    else -> "%s - %s".format(host, urlPath)
                }
            } else {
                // A scheme other than http or https returns the input unchanged. A string with no
                // scheme at all is also returned unchanged.
                contentId
            }
        } ?: contentId
    }


}
