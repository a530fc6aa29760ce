/*
 * Keeps the device's Firebase Cloud Messaging topic subscriptions in line with the flags stored in
 * Preference. setupMessaging goes through each known topic, subscribing or unsubscribing it to
 * match its flag without logging, logs the whole set once at the end, and then suppresses in-app
 * messages. subscribeTopic is also the entry point for changing a single topic.
 * getSubscribedTopics builds the list of topics that are switched on from the same preferences,
 * not from Firebase.
 */
package jp.co.dorrivex.hobonichiapp.messaging

import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.messaging.FirebaseMessaging
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.tracking.EventTracker

object MessagingManager {

    /**
     * Resolved once, on the first use of this object.
     */
    private val messaging = FirebaseMessaging.getInstance()

    const val TopicDarlingKey = "darling"
    const val TopicLiveKey = "event_and_live"
    const val TopicStoreKey = "store_reminder"
    const val TopicEventKey = "event"
    const val TopicEventKyotoKey = "event_kyoto"

    fun setupMessaging() {
        messaging.run {
            listOf("android").forEach {
                // The "android" topic is subscribed unconditionally, whatever the preferences say.
                subscribeTopic(it, true, log = false)
            }
            subscribeTopic(
                    TopicDarlingKey,
                    Preference.topicDarlingSubscribed,
                    log = false
            )
            subscribeTopic(
                    TopicLiveKey,
                    Preference.topicLiveSubscribed,
                    log = false
            )
            subscribeTopic(
                    TopicStoreKey,
                    Preference.topicStoreSubscribed,
                    log = false
            )
            subscribeTopic(
                    TopicEventKey,
                    Preference.topicEventSubscribed,
                    log = false
            )
            subscribeTopic(
                    TopicEventKyotoKey,
                    Preference.topicEventKyotoSubscribed,
                    log = false
            )
            // The featured topic's name comes from preferences, so it is handled only when a
            // featured topic exists and its name is non-null.
            if (Preference.hasFeaturedTopic) {
                Preference.featuredFcmTopicValue?.let {
                    subscribeTopic(
                            it,
                            Preference.topicFeaturedSubscribed,
                            log = false
                    )
                }
            }
            // Logging is turned off for each call above, so this single call records the finished
            // set instead of one entry per topic.
            EventTracker.logTopicSubscriptions()
        }

        setInAppMessagingSuppressed(true)
    }

    /**
     * Passing subscribe as false unsubscribes. The Firebase calls return tasks that are not
     * awaited here, so the change may still be pending when this returns.
     */
    fun subscribeTopic(key: String, subscribe: Boolean, log: Boolean = true) {
        if (subscribe) {
            messaging.subscribeToTopic(key)
        } else {
            messaging.unsubscribeFromTopic(key)
        }

        if (log) {
            EventTracker.logTopicSubscriptions()
        }
    }

    /**
     * Reflects only the stored flags. The "android" topic is never listed, and the featured topic
     * appears only when hasFeaturedTopic is set, its flag is on and its name is non-null.
     */
    fun getSubscribedTopics(): List<String> {
        val topics = mutableListOf<String>()
            .apply {
                when {
                    Preference.topicDarlingSubscribed -> add(TopicDarlingKey)
                }
                when {
                    Preference.topicLiveSubscribed -> add(TopicLiveKey)
                }
                when {
                    Preference.topicStoreSubscribed -> add(TopicStoreKey)
                }
                when {
                    Preference.topicEventSubscribed -> add(TopicEventKey)
                }
                when {
                    Preference.topicEventKyotoSubscribed -> add(TopicEventKyotoKey)
                }
                if (Preference.hasFeaturedTopic) {
                    when {
                        Preference.topicFeaturedSubscribed -> {
                            Preference.featuredFcmTopicValue?.apply { add(this) }
                        }
                    }
                }
            }

        return topics.toList()
    }

    fun setInAppMessagingSuppressed(suppressed: Boolean) {
        FirebaseInAppMessaging.getInstance().apply {
            setMessagesSuppressed(suppressed)
        }
    }
}
