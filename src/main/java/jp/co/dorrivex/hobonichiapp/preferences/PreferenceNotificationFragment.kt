/*
 * Shows the notification settings screen: a switch row for each notification topic and a list of
 * past notifications fetched from the network. makeItems builds the whole row list from the
 * subscription flags in Preference and the fetched history, and updateRecyclerAdapterIfNeeded
 * pushes it to the shared adapter only when the rows change. fetchIfNeeded advances through the
 * fetchState values; a failed fetch starts connectivity monitoring, and onConnected then sets
 * NEEDED again and refetches. onResume and onPause bracket the visible period: onResume checks the
 * system permission, starts a pending fetch and shows an error snackbar, and onPause hides it.
 */
package jp.co.dorrivex.hobonichiapp.preferences

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.snackbar.Snackbar
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import jp.co.dorrivex.hobonichiapp.ConnectivityManager
import jp.co.dorrivex.hobonichiapp.HttpClientManager
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.isEqualList
import jp.co.dorrivex.hobonichiapp.messaging.MessagingManager
import jp.co.dorrivex.hobonichiapp.network.FetchState
import jp.co.dorrivex.hobonichiapp.toInt
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class PreferenceNotificationFragment : RxFragment(), ConnectivityManager.Delegate, Pikkel by PikkelDelegate() {
    /**
     * Created with this fragment as its delegate, so network changes come back through onConnected
     * and onDisconnected below.
     */
    private val connectivityManager = ConnectivityManager(this)

    /**
     * Holds the last rows pushed to the adapter. It stays empty until
     * updateRecyclerAdapterIfNeeded first stores a build.
     */
    private var items by state<List<MiscItem>>(listOf())
    /**
     * Holds the last fetched history, so the rows can be rebuilt after a switch changes without
     * fetching again.
     */
    private var notificationItems by state<List<NotificationItem>>(listOf())
    private var alertView: LinearLayout? = null
    private var recyclerAdapter: MiscRecyclerAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * NEEDED is the only state from which fetchIfNeeded starts a request, and FETCHING blocks a
     * second one.
     */
    private var fetchState by state(FetchState.NEEDED)
    private var snackBar: Snackbar? = null
    /**
     * True only between onResume and onPause. It decides whether a failed fetch may show a
     * snackbar.
     */
    private var isVisibleToUser = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_preference_notification, container, false)

        view?.let {
            alertView = it.findViewById(R.id.system_settings_alert) as LinearLayout?

            val button = it.findViewById(R.id.goto_settings_button) as Button
            // context!! throws if the fragment is detached when the button is clicked.
            button.setOnClickListener { CommonUI.openNotificationSettings(context!!) }

            // This is a local list built from the saved history. The items property is not set
            // here.
            val items = makeItems(notificationItems)

            it.findViewById<RecyclerView>(R.id.recycler_view)?.also { recyclerView ->
                this.recyclerView = recyclerView
                // The click handler reads the row from the adapter's current list, not from the
                // list captured here. This keeps the index in step after updateRecyclerAdapter
                // replaces the rows. Only history rows with a url open a web view.
                val recyclerAdapter = MiscRecyclerAdapter(context!!, items, { _, i, _ ->
                    val item = (this.recyclerView!!.adapter as MiscRecyclerAdapter).items[i]
                    if (item.type == MiscItem.Type.TITLE_MESSAGE.rawValue) {
                        item.url?.let { url -> WebViewManager.startWebViewActivityForResult(activity, url) }
                    }
                }, object : MiscRecyclerAdapter.ViewHolder.MiscItemUtil {
                    // Tag 0 gives the stored subscription flag of the switch's topic as an Int,
                    // with 0 for an unknown desc. Tag 1 gives whether the system allows
                    // notifications for the app. Rows that are not switches fall through to the
                    // default.
                    override fun getInt(item: MiscItem, tag: Int): Int? {
                        if (item.type == MiscItem.Type.SWITCH.rawValue) {
                            return when (tag) {
                                0 -> when (item.desc) {
                                    FEATURED -> Preference.topicFeaturedSubscribed.toInt()
                                    LIVE -> Preference.topicLiveSubscribed.toInt()
                                    EVENT -> Preference.topicEventSubscribed.toInt()
                                    STORE -> Preference.topicStoreSubscribed.toInt()
                                    EVENT_KYOTO -> Preference.topicEventKyotoSubscribed.toInt()
                                    DARLING -> Preference.topicDarlingSubscribed.toInt()
                                    else -> 0
                                }
                                1 -> NotificationManagerCompat.from(context!!).areNotificationsEnabled().toInt()
                                else -> 0

                            }
                        }
                        return super.getInt(item, tag)
                    }

                    // Each switch stores the new flag and subscribes or unsubscribes its messaging
                    // topic. It then rebuilds the rows, because the history section is filtered by
                    // the subscribed topics. The featured topic is skipped when Preference has no
                    // topic name stored.
                    override fun getOnCheckedChangeListener(item: MiscItem, tag: Int): CompoundButton.OnCheckedChangeListener? {
                        return if (item.type == MiscItem.Type.SWITCH.rawValue) {
                            object : CompoundButton.OnCheckedChangeListener {
                                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                                    when (item.desc) {
                                        FEATURED -> {
                                            Preference.topicFeaturedSubscribed = isChecked
                                            Preference.featuredFcmTopicValue?.let { MessagingManager.subscribeTopic(it, isChecked) }
                                            updateRecyclerAdapterIfNeeded(null)
                                        }
                                        LIVE -> {
                                            Preference.topicLiveSubscribed = isChecked
                                            MessagingManager.subscribeTopic("event_and_live", isChecked)
                                            updateRecyclerAdapterIfNeeded(null)
                                        }
                                        EVENT -> {
                                            Preference.topicEventSubscribed = isChecked
                                            MessagingManager.subscribeTopic("event", isChecked)
                                            updateRecyclerAdapterIfNeeded(null)
                                        }
                                        STORE -> {
                                            Preference.topicStoreSubscribed = isChecked
                                            MessagingManager.subscribeTopic("store_reminder", isChecked)
                                            updateRecyclerAdapterIfNeeded(null)
                                        }
                                        EVENT_KYOTO -> {
                                            Preference.topicEventKyotoSubscribed = isChecked
                                            MessagingManager.subscribeTopic("event_kyoto", isChecked)
                                            updateRecyclerAdapterIfNeeded(null)
                                        }
                                        DARLING -> {
                                            Preference.topicDarlingSubscribed = isChecked
                                            MessagingManager.subscribeTopic("darling", isChecked)
                                            updateRecyclerAdapterIfNeeded(null)
                                        }
                                    }
                                }

                            }
                        } else super.getOnCheckedChangeListener(item, tag)
                    }
                })
                this.recyclerAdapter = recyclerAdapter
                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.adapter = recyclerAdapter
                recyclerView.isFocusable = false

                // When the view is rebuilt during a fetch, the state goes back to NEEDED so that
                // the next onResume starts a new request. After a failure, monitoring restarts so
                // that reconnecting triggers a refetch.
                when (fetchState) {
                    FetchState.FETCHING -> fetchState = FetchState.NEEDED
                    FetchState.NOT_CONNECTED,
                    FetchState.ERROR_OCCURRED -> connectivityManager.start()
                    else -> {}
                }
            }
        }
        return view
    }

    /**
     * Runs each time the screen becomes visible, because the user may have changed the system
     * permission elsewhere.
     */
    override fun onResume() {
        super.onResume()
        isVisibleToUser = true
        val isAllowed = NotificationManagerCompat.from(context!!).areNotificationsEnabled()
        // The alert with the settings button appears only while the system blocks notifications.
        alertView?.visibility = if ( isAllowed ) View.GONE else View.VISIBLE
        // Redraws all rows so the switches read tag 1 again with the current permission.
        recyclerAdapter?.notifyDataSetChanged()

        fetchIfNeeded()

        connectivityManager.onResume()
        updateToastWithFetchStatus()
    }

    /**
     * isVisibleToUser is cleared first, so an error that arrives during teardown does not show a
     * snackbar.
     */
    override fun onPause() {
        isVisibleToUser = false
        hideToast()
        connectivityManager.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        connectivityManager.stop()
    }

    // ConnectivityManager.Delegate

    override fun getConnectivityContext(): Context? = context

    override fun onConnected() {
        // Regaining a connection forces a refetch, even if an earlier fetch completed, unless one
        // is still running.
        if (fetchState != FetchState.FETCHING) fetchState = FetchState.NEEDED
        fetchIfNeeded()
    }

    override fun onDisconnected() {}

    private fun isNetworkConnected(): Boolean {
        return connectivityManager.isNetworkConnected()
    }

    /**
     * Without the featured topic and without history, the result is 14 rows: header, separator,
     * five switches with four row separators between them, separator, the history header and the
     * closing header. The featured topic adds 4 rows. History adds 2 rows plus 2 for each kept
     * entry, so 3 kept entries give 14 + 2 + 6 = 22.
     */
    private fun makeItems(notificationItems: List<NotificationItem>): List<MiscItem> {
        return mutableListOf<MiscItem>().also { items ->
            items.add(MiscItem(MiscItem.Type.HEADER.rawValue, getString(R.string.notifications_header_topics)))
            items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
            items.add(MiscItem(MiscItem.Type.SWITCH.rawValue, getString(R.string.notifications_topic_darling), DARLING))
            items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
            items.add(MiscItem(MiscItem.Type.SWITCH.rawValue, getString(R.string.notifications_topic_live), LIVE))
            items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
            items.add(MiscItem(MiscItem.Type.SWITCH.rawValue, getString(R.string.notifications_topic_store), STORE))
            items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
            items.add(MiscItem(MiscItem.Type.SWITCH.rawValue, getString(R.string.notifications_topic_event), EVENT))
            items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
            items.add(MiscItem(MiscItem.Type.SWITCH.rawValue, getString(R.string.notifications_topic_event_kyoto), EVENT_KYOTO))
            // The featured switch gets its own section, titled with the display name stored in
            // Preference.
            if (Preference.hasFeaturedTopic) {
                items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
                items.add(MiscItem(MiscItem.Type.HEADER_NO_TITLE.rawValue))
                items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
                items.add(MiscItem(MiscItem.Type.SWITCH.rawValue, Preference.featuredFcmTopicDisplayName, FEATURED))
            }
            items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

            items.add(MiscItem(MiscItem.Type.HEADER.rawValue, getString(R.string.notifications_header_history)))
            if (notificationItems.isNotEmpty()) {
                // Only entries whose topic is currently subscribed are listed. If none match, the
                // history header is followed directly by the closing header.
                val subscribedTopics = MessagingManager.getSubscribedTopics()
                notificationItems.filter { subscribedTopics.contains(it.topic) }.also {
                    if (it.isNotEmpty()) {
                        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
                        it.forEach { notificationItem ->
                            items.add(MiscItem(MiscItem.Type.TITLE_MESSAGE.rawValue, notificationItem.title, notificationItem.body, notificationItem.url))
                            items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
                        }
                        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
                    }
                }
            }
            items.add(MiscItem(MiscItem.Type.HEADER_NO_TITLE.rawValue))
        }.toList()
    }

    /**
     * Replaces the adapter's whole list and redraws every row. It does nothing before onCreateView
     * has made the adapter.
     */
    private fun updateRecyclerAdapter() {
        recyclerAdapter?.also { adapter ->
            adapter.items = items
            adapter.notifyDataSetChanged()
        }
    }

    fun updateRecyclerAdapterIfNeeded(newNotificationItems: List<NotificationItem>?) {
        // The new history list is always saved, and a null argument reuses the saved history.
        // The adapter is refreshed only when the built rows actually differ.
        newNotificationItems?.let { notificationItems = it }
        val newItems = makeItems(notificationItems)
        if (!(newItems isEqualList items)) {
            items = newItems
            updateRecyclerAdapter()
        }
    }

    /**
     * Any state other than NEEDED returns here. This covers a running request, a finished one, and
     * a failure waiting for reconnection.
     */
    private fun fetchIfNeeded() {
        if (fetchState != FetchState.NEEDED) return
        // Set before the request is built, so a call to onConnected or onResume during the fetch
        // does not start a second request.
        fetchState = FetchState.FETCHING
        hideToast()

        // A new Retrofit client is built for each fetch. The underscore naming policy maps
        // camel-case Kotlin field names to snake_case JSON keys. The request runs on the IO
        // scheduler and delivers its result on the main thread.
        val singleResult = Retrofit.Builder()
                .client(HttpClientManager.client)
                .baseUrl("https://www.app-host.example")
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(NotificationItemClient::class.java)
                .fetch("notification_history.json")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // bindToLifecycle ends the request at the lifecycle event opposite to the one it started
        // in. A request started in onResume is therefore cancelled at onPause, and it reports a
        // CancellationException to onError.
        singleResult
                .bindToLifecycle(this)
                .subscribe(object : SingleObserver<List<NotificationItem>> {
                    override fun onSubscribe(d: Disposable) {}
                    // The rows are rebuilt from the new history before the state becomes DONE.
                    override fun onSuccess(notificationItems: List<NotificationItem>) {
                        updateRecyclerAdapterIfNeeded(notificationItems)
                        fetchState = FetchState.DONE
                    }
                    override fun onError(e: Throwable) {
                        // A lifecycle cancellation is not a failure. NEEDED lets the next onResume
                        // fetch again.
                        if (e is CancellationException) {
                            fetchState = FetchState.NEEDED
                        } else {
                            // The error is classed by whether the network is up when it arrives.
                            // Monitoring is started in both cases, so a later onConnected retries.
                            fetchState = if (!isNetworkConnected()) FetchState.NOT_CONNECTED else FetchState.ERROR_OCCURRED
                            connectivityManager.start()
                            if (isVisibleToUser) {
                                updateToastWithFetchStatus()
                            }
                        }
                    }
                })
    }

    /**
     * The snackbar appears only while no rows have been stored and none is already shown. Because
     * makeItems always returns at least 14 rows, this happens only before the first successful
     * build. States for which getErrorMessageId returns null show nothing.
     */
    private fun updateToastWithFetchStatus() {
        if (items.isEmpty() && snackBar == null) {
            recyclerView?.also { recyclerView ->
                val stringId = fetchState.getErrorMessageId()
                if (stringId != null) {
                    snackBar = Snackbar.make(recyclerView, stringId, Snackbar.LENGTH_INDEFINITE)
                    snackBar?.show()
                }
            }
        }
    }

    /**
     * Clearing the reference lets updateToastWithFetchStatus create a new snackbar later.
     */
    private fun hideToast() {
        snackBar?.dismiss()
        snackBar = null
    }

    /**
     * These desc values link the switch rows built in makeItems to the branches of getInt and of
     * the change listener. A desc that matches no constant reads as 0 and ignores changes.
     */
    companion object {
        const val FEATURED = "featured"
        const val LIVE = "live"
        const val EVENT = "event"
        const val STORE = "store"
        const val EVENT_KYOTO = "event_kyoto"
        const val DARLING = "darling"

        fun getInstance(): PreferenceNotificationFragment {
            return PreferenceNotificationFragment()
        }
    }
}
