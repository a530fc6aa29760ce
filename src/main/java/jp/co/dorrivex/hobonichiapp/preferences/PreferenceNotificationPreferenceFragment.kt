/*
 * Shows the notification topic switches and keeps push topic subscriptions in step with them.
 * onResume registers this fragment as a SharedPreferences listener and enables the switches only
 * while the system lets the app post notifications. onPause unregisters the listener, so switch
 * changes reach MessagingManager only while the screen is resumed. onSharedPreferenceChanged maps
 * each key to a fixed topic name, or to the featured topic value held in Preference, and passes
 * the switch's new checked state along.
 */
package jp.co.dorrivex.hobonichiapp.preferences

import android.content.SharedPreferences
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.messaging.MessagingManager

class PreferenceNotificationPreferenceFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_notification)
    }

    override fun onResume() {
        super.onResume()
        // Returns before registering when the fragment has no context; the context!! below relies
        // on this check.
        context ?: return
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        val notificationManager = NotificationManagerCompat.from(context!!)

        (findPreference<androidx.preference.Preference?>(getString(R.string.notifications_topic_darling_key))
                as? SwitchPreferenceCompat)?.run {
            // Checked again on each resume, so a change made in system settings shows up when the
            // user returns. While notifications are blocked, every switch stays disabled.
            isEnabled = notificationManager.areNotificationsEnabled()
        }
        (findPreference<androidx.preference.Preference?>(getString(R.string.notifications_topic_live_key))
                as? SwitchPreferenceCompat)?.run {
            isEnabled = notificationManager.areNotificationsEnabled()
        }
        (findPreference<androidx.preference.Preference?>(getString(R.string.notifications_topic_store_key))
                as? SwitchPreferenceCompat)?.run {
            isEnabled = notificationManager.areNotificationsEnabled()
        }
        (findPreference<androidx.preference.Preference?>(getString(R.string.notifications_topic_event_key))
                as? SwitchPreferenceCompat)?.run {
            isEnabled = notificationManager.areNotificationsEnabled()
        }
        (findPreference<androidx.preference.Preference?>(getString(R.string.notifications_topic_event_kyoto_key))
                as? SwitchPreferenceCompat)?.run {
            isEnabled = notificationManager.areNotificationsEnabled()
        }
        (findPreference<androidx.preference.Preference?>(getString(R.string.notifications_topic_featured_key))
                as? SwitchPreferenceCompat)?.run {
            isEnabled = notificationManager.areNotificationsEnabled()
            // The featured switch is hidden unless Preference reports a featured topic. When a
            // display name is set, it replaces the switch's title.
            isVisible = Preference.hasFeaturedTopic
            Preference.featuredFcmTopicDisplayName?.let {
                title = it
            }
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences,
                                           key: String) {
        // Keys that match no branch below fall through with no effect. If the preference is not a
        // SwitchPreferenceCompat, the safe cast skips the call.
        val preference = findPreference<androidx.preference.Preference?>(key)

        when (key) {
            // Preference keys come from string resources, while the topic names sent to
            // MessagingManager are fixed literals here. isChecked is the switch's value after the
            // change.
            getString(R.string.notifications_topic_darling_key) -> (preference as?
                    SwitchPreferenceCompat)?.run { MessagingManager.subscribeTopic("darling",
                    isChecked) }
            getString(R.string.notifications_topic_live_key) -> (preference as?
                    SwitchPreferenceCompat)?.run { MessagingManager.subscribeTopic(
                    "event_and_live", isChecked) }
            getString(R.string.notifications_topic_store_key) -> (preference as?
                    SwitchPreferenceCompat)?.run { MessagingManager.subscribeTopic(
                    "store_reminder", isChecked) }
            getString(R.string.notifications_topic_event_key) -> (preference as?
                    SwitchPreferenceCompat)?.run { MessagingManager.subscribeTopic(
                    "event", isChecked) }
            getString(R.string.notifications_topic_event_kyoto_key) -> (preference as?
                    SwitchPreferenceCompat)?.run { MessagingManager.subscribeTopic(
                    "event_kyoto", isChecked) }
            getString(R.string.notifications_topic_featured_key) -> (preference as?
                    SwitchPreferenceCompat)?.run {
                // With no featured topic value, the change is ignored and MessagingManager is not
                // called.
                Preference.featuredFcmTopicValue?.let { topic ->
                    MessagingManager.subscribeTopic(topic, isChecked)
                }
            }
        }
    }
}
