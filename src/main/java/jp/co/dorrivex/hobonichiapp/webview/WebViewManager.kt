/*
 * Drives one embedded WebView for a hosting screen. onViewCreated configures settings, clients,
 * the toolbar menu and swipe refresh, and restores any saved state the delegate holds. onResume,
 * onPause and onDestroyView then load the initial URL, hand saved state back to the delegate, and
 * start or stop a favorites observer for the current page. Two small state machines coordinate
 * navigation: loadingInitialUrl guards the first load, and loadingState holds back a queued
 * updateUrl until no page is loading. Favoriting reads Open Graph tags through injected JavaScript
 * into ogMap, opens a compose screen, and writes its result to the database in onActivityResult,
 * while the companion routes each link either to the in-app WebView screen or to mail, phone,
 * intent or Custom Tabs handlers.
 */
package jp.co.dorrivex.hobonichiapp.webview

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.URI
import java.net.URISyntaxException

import jp.co.dorrivex.hobonichiapp.ConnectivityReceiver
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.account.LoginActivity
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.favorites.FavoritesComposeActivity
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.messaging.MessagingManager
import jp.co.dorrivex.hobonichiapp.preferences.Preference

import org.apache.commons.text.StringEscapeUtils

/**
 * Keeps references to the views passed to onViewCreated and clears the WebView reference in
 * onDestroyView, so most methods return early until onViewCreated runs again.
 */
class WebViewManager {

    /**
     * Callbacks supplied by the hosting screen: storage for WebView state across view recreation,
     * lifecycle binding for each Rx chain started in this class, and launching the favorites
     * compose screen so that its result comes back through onActivityResult.
     */
    interface Delegate {

        /**
         * getWebViewState is read once in onViewCreated; putWebViewState receives a fresh bundle
         * on each onPause after the initial load has finished.
         */
        fun getWebViewState(): Bundle?
        fun putWebViewState(state: Bundle?)

        fun logContentIfNeeded(webView: WebView, url: String) {}
        fun gotoHome()

        /**
         * With no delegate at all, the same defaults still apply through the hasBookmarkMenuItem
         * and hasNotificationMenuItem properties below: favorites shown, bell hidden.
         */
        fun hasBookmarkMenuItem(): Boolean = true
        fun hasNotificationMenuItem(): Boolean = false

        /**
         * Each database chain here ends with one of these through the private extension functions
         * at the end of the file, and each call site passes delegate!!, so those chains require a
         * delegate to be set.
         */
        fun <T : Any> bindObservableToLifeCycle(observable: Observable<T>): Observable<T>
        fun bindCompletableToLifeCycle(completable: Completable): Completable

        /**
         * The default body is empty, so without an override bookmarkPage builds the compose intent
         * but nothing is launched.
         */
        fun startActivityForResultFromWebViewManager(intent: Intent, requestCode: Int) {}
    }

    var delegate: Delegate? = null

    /**
     * Started in onResume and stopped in onPause, but reload() stops it and sets it to null, so
     * after a manual reload it is not observed again until something assigns a new receiver.
     */
    var connectivityReceiver: ConnectivityReceiver? = null

    private var activity: FragmentActivity? = null
    internal var webView: WebView? = null
    internal var toolBar: Toolbar? = null
    internal var appBar: AppBarLayout? = null


    /**
     * After a page has reached LoadingState.DONE, a sign-in change restarts the favorites observer
     * for the current URL so the bookmark icon matches the new account. The listener is registered
     * in onViewCreated and removed in onDestroyView.
     */
    private val accountStateListener = object : AccountManager.AccountStateListener {
        override fun onAccountStateChanged() {
            if (loadingState == LoadingState.DONE) webView?.url?.let { startBookmarkListener(it) }
        }
    }

    /**
     * Saved back/forward state of the WebView. It is taken from the delegate in onViewCreated and
     * replaced with a new bundle in onPause.
     */
    private var webViewState: Bundle? = null

    /**
     * Stored already normalized by fixUrl, so the comparison with updateUrl in update sees the
     * https form.
     */
    internal var initialUrl: String? = null
    /**
     * Moves to LOADING in loadInitialUrl. A restored state skips straight to DONE. While it is
     * LOADING, both resetWebView and updateIfNeeded do nothing.
     */
    internal var loadingInitialUrl = LoadingInitialUrlState.NEEDED

    /**
     * Pending navigation set by setUpdateUrl and cleared by update only once it has been applied.
     * A value equal to initialUrl makes update rewind history instead of loading a page.
     */
    internal var updateUrl: String? = null
    /**
     * update holds back while this is LOADING, and the account listener reacts only when it is
     * DONE. stopLoading returns it to NEEDS_LOAD.
     */
    internal var loadingState = LoadingState.NEEDS_LOAD
    /**
     * Set only when onViewCreated restores saved state.
     */
    internal var stateRestored = false

    internal var mixedContentCheckUrl: String? = null

    /**
     * True between onResume and onPause. While it is false, updateToastWithMessageId leaves the
     * pending message in place so the next onResume can show it.
     */
    internal var isVisibleToUser = false

    internal val needsUpdate: Boolean
        get() = updateUrl != null

    /**
     * A pending toast is either a literal string or a string resource id, never both: each setter
     * clears the other half, and an id of -1 means no resource message.
     */
    private var _toastMessage: String? = null
    private var toastMessage: String?
        get() = _toastMessage
        private set(value) {
            _toastMessage = value
            _toastMessageId = -1
        }

    private var _toastMessageId: Int = -1
    internal var toastMessageId: Int
        get() = _toastMessageId
        set(value) {
            _toastMessageId = value
            _toastMessage = null
        }

    private var toast: Toast? = null

    internal var historyUrl: String? = null

    private var bookmark: BookmarkItem? = null
    private var bookmarkUrl: String? = null
    private var bookmarkObserver: DatabaseManager.BookmarkObserver? = null

    /**
     * False when no activity is attached, so guards using it let calls through to their own null
     * checks.
     */
    internal val isFinishing: Boolean
        get() {
            var result = false
            activity?.let {
                if (it.isFinishing) result = true
            }
            return result
        }

    /**
     * Only an explicit false from the delegate hides favorites; only an explicit true shows the
     * notification bell.
     */
    private val hasBookmarkMenuItem: Boolean
        get() = delegate?.hasBookmarkMenuItem() != false

    private val hasNotificationMenuItem: Boolean
        get() = delegate?.hasNotificationMenuItem() == true

    /**
     * False without an activity, which also makes updateNotificationButton show the bell in its
     * off state.
     */
    private val areNotificationsEnabled: Boolean
        get() {
            val activity = activity ?: return false

            return NotificationManagerCompat.from(activity).areNotificationsEnabled()
        }

    /**
     * Filled by getTags, which only adds or overwrites entries and skips empty tags, so a key
     * absent on the current page keeps any value stored for an earlier one.
     */
    internal var ogMap = mutableMapOf<String, String>()

    /**
     * onResume depends on this having run first. It stores the views, installs clients and
     * listeners, and decides whether a first load is needed. If the delegate returned saved state
     * and no update is queued, that state is restored and loadingInitialUrl becomes DONE, so
     * onResume loads nothing. Otherwise onResume loads initialUrl.
     */
    fun onViewCreated(
            activityIn: FragmentActivity,
            initialUrlIn: String,
            webViewIn: WebView,
            progressBar: ProgressBar,
            toolBarIn: Toolbar,
            appBarIn: AppBarLayout,
            swipeRefresh: SwipeRefreshLayout,
            delegateIn: Delegate?
    ) {

        activity = activityIn

        initialUrl = fixUrl(initialUrlIn)

        delegate = delegateIn

        webView = webViewIn
        toolBar = toolBarIn
        appBar = appBarIn


        webViewState = delegateIn?.getWebViewState()


        // JavaScript has to stay enabled because getTags reads the Open Graph tags with
        // evaluateJavascript.
        webView?.settings?.let {

            it.javaScriptEnabled = true
            it.domStorageEnabled = true

            it.builtInZoomControls = true
            it.useWideViewPort = true
            it.displayZoomControls = false
            it.loadWithOverviewMode = true

            it.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            it.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

            // Appends the app name to the stock user agent, separated by one space.
            it.userAgentString = it.userAgentString + " " + DorrivexApp.applicationNameForUserAgent
        }

        webView?.webChromeClient = ProgressChromeClient(progressBar)
        webView?.webViewClient = WebViewManagerClient(this, activityIn, progressBar)
        webView?.isLongClickable = true
        webView?.setOnLongClickListener(WebViewManagerLongClickListener(this, activityIn))
        webView?.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String, mimetype: String?, contentLength: Long) {

                // For a header of attachment; filename="a.pdf", the split gives two parts and the
                // second, with its quotes stripped, is a.pdf. With no filename= part the name is
                // null, and downloadUrl falls back to the last URL path segment.
                val array = contentDisposition.split("filename=")
                val filename = if (array.size > 1) array[1].replace("\"", "") else null

                downloadUrl(url, filename, mimetype)
            }
        })

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        toolBar?.title = ""
        toolBar?.inflateMenu(R.menu.web_view_menu)
        // The listener returns true for every item, including ids it does not handle.
        toolBar?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_action -> sharePage()

                R.id.menu_item_back -> webView?.goBack()
                R.id.menu_item_forward -> webView?.goForward()

                R.id.menu_item_favorite -> onClickFavoriteMenuItem()
                R.id.menu_item_notification -> onClickNotificationMenuItem()

                // The reload item also acts as stop: while the progress bar is visible, a tap
                // stops loading instead.
                R.id.menu_item_reload -> {
                    if (progressBar.visibility == View.GONE) reload() else stopLoading()
                }
            }
            true
        }
        updateNotificationButton()

        // When the delegate opts out, the favorites item is hidden here, and
        // resumeBookmarkListener returns early, so nothing shows it again.
        if (!hasBookmarkMenuItem) {
            toolBar?.let {
                val favoriteMenuItem = it.menu.findItem(R.id.menu_item_favorite)
                favoriteMenuItem.isVisible = false
            }
            updateBookmarkButton(enabled = false, active = false, visible = false)
        }

        swipeRefresh.setColorSchemeResources(R.color.hoboBlue)
        swipeRefresh.setDistanceToTriggerSync(activityIn.resources.getDimension(R.dimen.SwipeRefreshTriggerDistance).toInt())
        swipeRefresh.setOnRefreshListener(WebViewManagerRefreshListener(swipeRefresh, this, activityIn))


        AccountManager.addAccountStateListener(accountStateListener)


        updateMenuButtons()

        // Reset before the restore check, so a reused manager starts from NEEDED unless saved
        // state is actually applied.
        loadingInitialUrl = LoadingInitialUrlState.NEEDED

        // restore
        if (webViewState != null && updateUrl == null) {
            // This is reached only when no update is queued. With a pending updateUrl, the saved
            // state is ignored and onResume loads initialUrl, after which the queued update is
            // applied.
            webView!!.restoreState(webViewState!!)
            stateRestored = true
            loadingInitialUrl = LoadingInitialUrlState.DONE
        }
    }

    /**
     * loadInitialUrl runs before updateIfNeeded. While the initial load is LOADING, updateIfNeeded
     * returns without consuming updateUrl, so the update stays queued for a later call.
     */
    fun onResume() {
        isVisibleToUser = true

        loadInitialUrl()

        activity?.let {
            connectivityReceiver?.startObserving(it)

            resumeBookmarkListener()
        }

        AccountManager.reloadAccountInfo()

        updateToastWithMessageId()

        updateIfNeeded()

        updateNotificationButton()

        // A pending history entry is written here using the current Open Graph title and image.
        if (historyUrl != null) saveHistory()
    }

    fun onPause() {
        isVisibleToUser = false

        hideToast()

        // State is saved only once the first load is DONE, so pausing during that load leaves the
        // delegate's earlier state untouched.
        if (loadingInitialUrl == LoadingInitialUrlState.DONE) {
            webView?.let {
                webViewState = Bundle()
                it.saveState(webViewState!!)

                delegate?.putWebViewState(webViewState)
            }
        }

        activity?.let {
            connectivityReceiver?.stopObserving(it)
        }

        pauseBookmarkListener()
    }

    /**
     * Undoes onViewCreated and onResume. Dropping the URL fields and resetting loadingInitialUrl
     * to NEEDED makes the next onViewCreated and onResume pair start over.
     */
    fun onDestroyView() {
        isVisibleToUser = false

        stopBookmarkListener()

        bookmarkUrl = null
        historyUrl = null

        // stopLoading must run while the WebView reference is still set, because it does nothing
        // once the reference is null.
        stopLoading()
        webView = null
        loadingInitialUrl = LoadingInitialUrlState.NEEDED

        AccountManager.removeAccountStateListener(accountStateListener)
    }

    /**
     * Handles only the favorites compose result. A delete flag removes the entry by URL. Otherwise
     * a title is required, and the cached bookmark chooses between inserting, with the icon extra
     * as thumbnail, and updating title and notes. A missing URL or title does nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == DorrivexApp.RequestCode.BOOKMARK.rawValue && resultCode == Activity.RESULT_OK && data != null) {

            data.getStringExtra("bookmark_extra_url")?.let { url ->

                val delete = data.getBooleanExtra("bookmark_extra_delete", false)

                // A failed delete shows no toast; only insert and update failures queue a message.
                if (delete) {
                    DatabaseManager.removeFavoriteCompletable(url)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .bindToLifeCycleByWebViewManagerDelegate(delegate!!)
                            .subscribe(DatabaseManager.BookmarkCompletableObserver())
                } else {

                    data.getStringExtra("bookmark_extra_title")?.let { title ->

                        val notes = data.getStringExtra("bookmark_extra_notes")

                        // bookmark is the row last emitted by the favorites observer for this
                        // page, so null means the page is not yet a favorite.
                        if (bookmark == null) {
                            val thumbnailUrl = data.getStringExtra("bookmark_extra_icon")

                            DatabaseManager.addFavoriteCompletable(url, title, thumbnailUrl, notes)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .bindToLifeCycleByWebViewManagerDelegate(delegate!!)
                                    .subscribe(object : DatabaseManager.BookmarkCompletableObserver() {
                                        override fun onError(e: Throwable) {
                                            super.onError(e)

                                            toastMessageId = R.string.message_add_to_favorites_failed
                                            updateToastWithMessageId()
                                        }
                                    })
                        } else {
                            DatabaseManager.updateFavoriteCompletable(url, title, notes)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .bindToLifeCycleByWebViewManagerDelegate(delegate!!)
                                    .subscribe(object : DatabaseManager.BookmarkCompletableObserver() {
                                        override fun onError(e: Throwable) {
                                            super.onError(e)

                                            toastMessageId = R.string.message_update_favorites_failed
                                            updateToastWithMessageId()
                                        }
                                    })
                        }
                    }
                }
            }
        }
    }

    /**
     * A null argument queues a return to initialUrl, which update turns into a history rewind. If
     * initialUrl is also null, nothing is queued.
     */
    fun setUpdateUrl(url: String?) {
        // nullだったらinitialUrlを設定
        updateUrl = url ?: initialUrl
    }

    fun resetOrUpdateWebView() {
        if (needsUpdate) update() else resetWebView()
    }

    /**
     * Rewinds to the first history entry instead of reloading. With no history to go back to, it
     * scrolls to the top and, when reloadInitialView is set, reloads after RELOAD_DELAY_INTERVAL
     * milliseconds.
     */
    private fun resetWebView(reloadInitialView: Boolean = false) {

        if (webView == null) return

        // Skipped while the first page is still loading, so a rewind cannot cut it off.
        if (loadingInitialUrl == LoadingInitialUrlState.LOADING) return


        val webView = webView!!

        webView.stopLoading()

        if (webView.canGoBack()) {
            webView.copyBackForwardList()?.let { list ->
                val index = list.currentIndex
                // currentIndex 3 gives goBackOrForward(-3), which lands on index 0. An index of 0
                // is already the first entry.
                if (index > 0) {
                    webView.goBackOrForward(-index)
                }
            }
        } else {
            scrollToTop()

            if (reloadInitialView) {
                // The delayed reload reads the field again, so it is skipped if onDestroyView
                // cleared the WebView within that second.
                Handler(Looper.getMainLooper()).postDelayed({ this.webView?.reload() }, RELOAD_DELAY_INTERVAL)
            }
        }
    }

    /**
     * Returns early once DONE. Otherwise it marks both state machines as loading and loads
     * initialUrl.
     */
    private fun loadInitialUrl() {
        if (initialUrl != null && webView != null) {
            if (loadingInitialUrl == LoadingInitialUrlState.DONE) return

            loadingInitialUrl = LoadingInitialUrlState.LOADING

            webView!!.loadUrl(initialUrl!!)

            loadingState = LoadingState.LOADING
        }
    }

    fun reload() {
        if (isFinishing) return

        webView?.let {
            it.reload()

            loadingState = LoadingState.LOADING

            // Once cleared here, onResume and onPause have no receiver to start or stop.
            connectivityReceiver?.stopObserving(activity!!)
            connectivityReceiver = null
        }
    }

    private fun stopLoading() {
        webView?.let {
            it.stopLoading()

            loadingState = LoadingState.NEEDS_LOAD
        }
    }

    /**
     * Returns true only when the WebView took the back step itself, so a false result leaves back
     * handling to the caller.
     */
    fun goBackIfCan(): Boolean {
        webView?.let {
            if (it.canGoBack()) {
                it.goBack()
                return true
            }
        }
        return false
    }


    /**
     * Tags are fetched first only when none have been collected yet and the account can save
     * favorites, so the compose screen receives the Open Graph title and image. If the WebView is
     * gone, getTags returns without calling back and nothing opens.
     */
    private fun onClickFavoriteMenuItem() {
        if (isFinishing) return

        if (ogMap.isEmpty() && AccountManager.isAvailable) {
            getTags {
                bookmarkPage()
            }
        } else {
            bookmarkPage()
        }
    }

    /**
     * Toggles the featured topic subscription. When system notifications are off, it shows a
     * dialog instead and leaves the stored flag unchanged.
     */
    private fun onClickNotificationMenuItem() {

        if (!Preference.hasFeaturedTopic || isFinishing) return

        if (!areNotificationsEnabled) {
            CommonUI.presentNotificationDisabledDialog(activity)
            return
        }

        // The stored flag flips even when no topic value exists to subscribe to.
        val subscribe = !Preference.topicFeaturedSubscribed

        Preference.topicFeaturedSubscribed = subscribe

        val topicValue = Preference.featuredFcmTopicValue

        if (topicValue != null) MessagingManager.subscribeTopic(topicValue, subscribe)

        updateNotificationButton()

        // The message is a format string filled with the topic's display name and shown as a short
        // string toast.
        val message = if (subscribe) {
            String.format(activity!!.getString(R.string.message_subscribed_format), Preference.featuredFcmTopicDisplayName)
        } else {
            String.format(activity!!.getString(R.string.message_unsubscribed_format), Preference.featuredFcmTopicDisplayName)
        }

        toastMessage = message
        updateToastWithMessageId()

    }


    /**
     * Leaves updateUrl queued while the initial load is LOADING.
     */
    internal fun updateIfNeeded() {
        if (loadingInitialUrl == LoadingInitialUrlState.LOADING) return

        if (needsUpdate) update()
    }

    /**
     * updateUrl is cleared only inside the guard, so a request made while a page is loading stays
     * queued for the next call.
     */
    private fun update() {
        if (webView != null && loadingState != LoadingState.LOADING) {

            // Both sides went through fixUrl or came from initialUrl itself, so a request to go
            // home is recognised here and rewinds history rather than loading the page again.
            if (updateUrl == initialUrl) {
                resetWebView(true)
            } else {
                updateUrl?.let {
                    webView!!.loadUrl(it)
                }
            }

            updateUrl = null
        }
    }

    private fun scrollToTop() {
        appBar?.setExpanded(true)
        webView!!.pageUp(true)
    }


    /**
     * Disabled items keep their icon but are dimmed to alpha 0x60 out of 0xFF, about 38 percent.
     */
    private fun updateMenuButton(menuItem: MenuItem, enabled: Boolean) {
        if (enabled) {
            menuItem.icon.alpha = 0xFF
        } else {
            menuItem.icon.alpha = 0x60
        }
        menuItem.isEnabled = enabled
    }

    internal fun updateMenuButtons() {

        val menu = toolBar?.menu ?: return
        val webView = webView ?: return

        val backMenuItem = menu.findItem(R.id.menu_item_back)
        val forwardMenuItem = menu.findItem(R.id.menu_item_forward)

        updateMenuButton(backMenuItem, webView.canGoBack())
        updateMenuButton(forwardMenuItem, webView.canGoForward())
    }

    /**
     * Needs both the toolbar and the WebView. The bell shows as on only when the stored
     * subscription flag and system notification permission are both true.
     */
    private fun updateNotificationButton() {

        toolBar?.let { bar ->
            webView?.let {
                val notificationMenuItem = bar.menu.findItem(R.id.menu_item_notification)
                notificationMenuItem.isVisible = hasNotificationMenuItem && Preference.hasFeaturedTopic

                if (notificationMenuItem.isVisible) {
                    notificationMenuItem.setIcon(if (Preference.topicFeaturedSubscribed && areNotificationsEnabled) R.drawable.menu_item_bell_on else R.drawable.menu_item_bell_off)
                }
            }

        }

    }

    /**
     * The enabled state and icon are applied only while the item is visible.
     */
    private fun updateBookmarkButton(visible: Boolean, enabled: Boolean, active: Boolean) {

        val toolBar = toolBar ?: return

        val favoriteMenuItem = toolBar.menu.findItem(R.id.menu_item_favorite)

        favoriteMenuItem.isVisible = visible

        if (visible) {
            when (active) {
                true -> favoriteMenuItem.setIcon(R.drawable.menu_item_favorite_bookmarked)
                false -> favoriteMenuItem.setIcon(R.drawable.menu_item_favorite)
            }

            updateMenuButton(favoriteMenuItem, enabled)
        }
    }

    internal fun startBookmarkListener(url: String) {
        bookmarkUrl = url
        resumeBookmarkListener()
    }

    /**
     * Rebuilds observation from scratch: clears the cached bookmark, disposes any earlier
     * observer, then shows the item disabled or hides it if the URL cannot be favorited. Without
     * an available account, the item is enabled but inactive, so a tap leads bookmarkPage to a
     * sign-in or email-verification prompt. Otherwise each emission for the URL caches its first
     * row and marks the icon active when a row exists.
     */
    private fun resumeBookmarkListener() {
        if (!hasBookmarkMenuItem) return
        if (bookmarkUrl != null && !isFinishing) {
            // reset
            bookmark = null
            pauseBookmarkListener()

            // show/hide button
            val canBookmark = DatabaseManager.canAddToFavorites(bookmarkUrl)

            updateBookmarkButton(visible = canBookmark, active = false, enabled = false)

            if (!canBookmark) return

            if (!AccountManager.isAvailable) {
                updateBookmarkButton(visible = true, active = false, enabled = true)
                return
            }

            val observer = object : DatabaseManager.BookmarkObserver() {

                override fun onNext(t: List<BookmarkItem>) {
                    super.onNext(t)
                    // An empty list means the page is not a favorite, and the first row is the one
                    // later edits use.
                    bookmark = if (t.isEmpty()) null else t.first()

                    updateBookmarkButton(visible = true, active = bookmark != null, enabled = true)
                }

                override fun onComplete() {
                    super.onComplete()
                    bookmarkObserver = null
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    bookmarkObserver = null
                }

            }

            // subscribe
            DatabaseManager.favoritesObservableByUrl(bookmarkUrl!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToLifeCycleByWebViewManagerDelegate(delegate!!)
                    .subscribe(observer)
            // Stored after subscribing so that pauseBookmarkListener can dispose it. onComplete
            // and onError clear the field when the stream ends by itself.
            bookmarkObserver = observer
        }
    }

    /**
     * Keeps bookmarkUrl so that resumeBookmarkListener can restart for the same page.
     * stopBookmarkListener also forgets the URL.
     */
    private fun pauseBookmarkListener() {
        bookmarkObserver?.dispose()
        bookmarkObserver = null
    }

    private fun stopBookmarkListener() {
        pauseBookmarkListener()
        bookmarkUrl = null
    }

    /**
     * Does nothing for URLs that cannot be favorited. With no existing favorite and no available
     * account, signed-out users get the sign-in dialog and signed-in users get email verification.
     */
    private fun bookmarkPage() {
        if (isFinishing) return

        val url = webView?.url

        if (!DatabaseManager.canAddToFavorites(url)) return


        val intent: Intent

        if (bookmark == null) {
            if (!AccountManager.isAvailable) {
                if (!AccountManager.isSignedIn) {
                    presentSignInDialog()

                } else {
                    AccountManager.presentVerifyEmailDialog(activity!!.supportFragmentManager)
                }
                return
            }

            // A missing Open Graph title falls back to the page title and then to an empty string;
            // the image may be null.
            intent = FavoritesComposeActivity.intentForNewBookmark(activity!!, url!!, ogTitle
                    ?: "", ogImage)
        } else {
            intent = FavoritesComposeActivity.intentForUpdatingBookmark(activity!!, bookmark!!)
        }

        delegate?.startActivityForResultFromWebViewManager(intent, DorrivexApp.RequestCode.BOOKMARK.rawValue)
    }

    /**
     * Not cancelable, so it closes only through one of its three buttons. The sign-up button opens
     * LoginActivity with true and the sign-in button with false; the later button just dismisses.
     */
    class SignInDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val builder = AlertDialog.Builder(activity!!)

            builder.setTitle(R.string.favorites_auth_alert_title)

            builder.setMessage(R.string.favorites_auth_alert_message)

            builder.setPositiveButton(R.string.favorites_auth_alert_button_sign_up) { _, _ ->

                startActivity(LoginActivity.intent(activity!!, true))
            }

            builder.setNeutralButton(R.string.favorites_auth_alert_button_sign_in) { _, _ ->

                startActivity(LoginActivity.intent(activity!!, false))
            }

            builder.setNegativeButton(R.string.favorites_auth_alert_button_later) { _, _ -> }

            return builder.create()
        }

        companion object {

            fun newInstance(): SignInDialogFragment {
                val frag = SignInDialogFragment()
                frag.isCancelable = false
                return frag
            }
        }
    }

    private fun presentSignInDialog() {
        val frag = SignInDialogFragment.newInstance()
        activity?.let { frag.show(it.supportFragmentManager, "sign_in_dialog") }
    }


    /**
     * Writes one history row for historyUrl with the current title and image, then clears
     * historyUrl so the next onResume does not write it again.
     */
    internal fun saveHistory() {

        historyUrl?.let {

            DatabaseManager.addHistoryCompletable(it, ogTitle!!, ogImage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToLifeCycleByWebViewManagerDelegate(delegate!!)
                    .subscribe(DatabaseManager.BookmarkCompletableObserver())
        }
        historyUrl = null
    }

    private fun sharePage() {
        shareLink(R.string.web_share_page_title, ogUrl, ogTitle)
    }

    /**
     * Returns early when the activity is finishing or the WebView is gone.
     */
    internal fun shareLink(title: Int, link: String?, text: String?) {

        if (this.isFinishing || this.webView == null) return

        // Text T and link L become T, a newline, then L. With only one of them, that one is used.
        // With neither, the chooser opens with no text or type set.
        val shareText = if (text != null && link != null) "$text\n$link" else text ?: link

        ShareCompat.IntentBuilder.from(activity!!)
                .setChooserTitle(title)
                .apply {
                    shareText?.let {
                        setText(shareText)
                        setType("text/plain")
                    }
                }
                .startChooser()
    }

    /**
     * Only http and https URLs are enqueued. The file name comes from the caller, or else from the
     * last path segment. Its extension, or failing that one taken from the URL by MimeTypeMap,
     * chooses the MIME type, and a type the map knows replaces the server's. For report.pdf the
     * type becomes application/pdf whatever mimeTypeIn was.
     */
    internal fun downloadUrl(url: String, filenameIn: String?, mimeTypeIn: String?) {
        if (isFinishing) return

        val downloadManager = activity!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // ちゃんとURL解析関連は使う
        val uri = Uri.parse(url)

        if (uri.scheme != "http" && uri.scheme != "https") return

        val paramFilename = uri.lastPathSegment
        var tempFilename: String?

        tempFilename = filenameIn ?: if (paramFilename !== null && paramFilename.isNotEmpty()) paramFilename else null


        // A name with no dot gives an empty extension, as does a null name.
        var extension = tempFilename?.substringAfterLast(".", "") ?: ""

        // なかったらURL
        if (extension.isEmpty()) {
            // This can also return an empty string, in which case the server's type is kept.
            extension = MimeTypeMap.getFileExtensionFromUrl(url)
        }

        var mimetype = mimeTypeIn

        // 信用できるのはURLからの方
        if (extension.isNotEmpty()) {
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: mimetype
        }

        val request = DownloadManager.Request(uri)

        // deprecated 29- of Build.VERSION_CODES
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 the file is also offered to the media scanner and listed in the
            // Downloads UI; from 29 on, both calls are skipped.
            request.allowScanningByMediaScanner()
        }

        // Both Wi-Fi and mobile data are allowed, and the system notification stays visible after
        // completion.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // The title is set only when a file name is known; the MIME type is set only when one was
        // found.
        tempFilename?.let { filename ->
            request.setTitle(filename)
        }

        mimetype?.let {
            request.setMimeType(mimetype)
        }

        // deprecated 29- of Build.VERSION_CODES
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(true)
        }

        // The returned id is not kept, so progress is reported only through the system
        // notification.
        downloadManager.enqueue(request)
    }

    // Javascript
    internal fun getTags(completion: (() -> Unit)?) {

        // Returns without calling completion when there is no WebView. The page script builds a
        // four-string array holding the content of the og:title, og:description, og:url and
        // og:image meta tags in that order, with an empty string for any tag not found.
        if (webView == null) return

        val script = "var meta = document.getElementsByTagName(\"meta\"); var keys=[\"og:title\",\"og:description\",\"og:url\",\"og:image\"]; var values=[]; for (j=0;j<keys.length;j++) { values[j]=\"\"; for (i=0;i<meta.length;i++) { if (meta[i].hasAttribute(\"property\") && (meta[i].getAttribute(\"property\") == keys[j])){values[j]=meta[i].getAttribute(\"content\")}}} JSON.stringify(values)"

        // evaluateJavascript hands back the script result JSON-encoded, so the array arrives
        // wrapped in quotes with its inner quotes escaped.
        webView!!.evaluateJavascript(script, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                try {
                    // A value of "[\"T\",\"\",\"\",\"\"]" is cut to the span from the first [ to
                    // the last ], and unescaping then gives ["T","","",""], which Gson parses as
                    // an array of strings.
                    var json = value.replaceBefore("[", "")
                    json = json.replaceAfterLast("]", "")
                    json = StringEscapeUtils.unescapeJava(json)
                    val metaValue = Gson().fromJson<Array<String>>(json, Array<String>::class.java)

                    // keyset
                    val keys = listOf("og:title", "og:description", "og:url", "og:image")

                    // Any other length stores nothing, but completion still runs.
                    if (metaValue.size == keys.size) {
                        for (i in 0 until keys.size) {
                            // Each element may still carry surrounding quotes after unescaping, so
                            // those are removed; an empty result means the tag was absent and the
                            // key is skipped.
                            val value = metaValue[i].removeSurrounding("\"")
                            if (value.isNotEmpty()) {

                                // A relative image or URL such as /img/a.png is resolved against
                                // the current page address, so callers always get an absolute
                                // link.
                                if (keys[i] == "og:image" || keys[i] == "og:url") {
                                    if (!value.startsWith("http:") && !value.startsWith("https:")) {
                                        // to absolute
                                        val baseUrl = URI.create(webView!!.url)
                                        ogMap.put(keys[i], baseUrl.resolve(value).toString())
                                        continue
                                    }
                                }

                                // other
                                ogMap.put(keys[i], value)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // nothing
                } finally {
                    // Completion runs after success and after any exception, including malformed
                    // JSON or an unparsable page URI, so bookmarkPage still proceeds on a parsing
                    // failure.
                    completion?.invoke()
                }
            }
        })
    }

    /**
     * Falls back to the WebView's page title when no og:title was collected.
     */
    internal val ogTitle: String?
        get() = ogMap[openGraphTitle] ?: webView?.title

    /**
     * The collected og:url is normalized by fixUrl; otherwise the WebView's current URL is used as
     * is.
     */
    private val ogUrl: String?
        get() = fixUrl(ogMap[openGraphUrl]) ?: webView?.url

    private val ogDescription: String?
        get() = ogMap[openGraphDescription]

    private val ogImage: String?
        get() = ogMap[openGraphImage]

    /**
     * Null stays null.
     */
    private fun fixUrl(url: String?): String? {
        var fixedUrl = url
        fixedUrl?.let {
            // replaceFirst ignores case, but startsWith does not, so only a lowercase http: prefix
            // is upgraded to https:.
            if (it.startsWith("http:")) {
                fixedUrl = it.replaceFirst("http:", "https:", true)
            }
        }
        // Any URL that begins with the home page address, for example one followed by a query or
        // fragment, is collapsed to that exact address.
        if (fixedUrl?.startsWith("https://www.mainsite.example/home.html") == true) {
            fixedUrl = "https://www.mainsite.example/home.html"
        }
        return fixedUrl
    }

    /**
     * Page-load progress: update is held back while it is LOADING, and the account listener acts
     * only once it is DONE.
     */
    enum class LoadingState {
        NEEDS_LOAD,
        LOADING,
        DONE
    }

    /**
     * Progress of the first load of initialUrl only, separate from LoadingState for later
     * navigations.
     */
    enum class LoadingInitialUrlState {
        NEEDED,
        LOADING,
        DONE
    }

    /**
     * Shows whichever pending message exists, replacing any toast already on screen, then clears
     * both halves.
     */
    internal fun updateToastWithMessageId() {
        if (!isVisibleToUser) return

        if (_toastMessageId >= 0 || _toastMessage != null) {

            // toastを隠す
            hideToast()

            // toastを作ってから表示
            _toastMessage?.let { message ->
                toast = Toast.makeText(activity!!, message, Toast.LENGTH_SHORT).apply {
                    // String messages use the short duration, placed at the top and offset 200
                    // pixels down; resource messages use the long duration at the default
                    // position.
                    setGravity(Gravity.TOP, 0, 200)
                }
            } ?: run {
                toast = if (_toastMessageId >= 0) Toast.makeText(activity!!, _toastMessageId, Toast.LENGTH_LONG) else null
            }

            toast?.show()
            // Assigning through the setter also sets the string half to null.
            toastMessageId = -1
        }
    }

    private fun hideToast() {
        toast?.cancel()
        toast = null
    }

    /**
     * Asks before dialing: Yes passes the stored tel URI to an ACTION_VIEW intent, and No only
     * dismisses.
     */
    class TelDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val builder = AlertDialog.Builder(activity!!)

            builder.setTitle(R.string.tel_dialog_title)

            builder.setPositiveButton(R.string.button_yes) { _, _ ->
                arguments?.getString(telNumberKey)?.let {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                    startActivity(intent)
                }
            }

            builder.setNegativeButton(R.string.button_no) { _, _ -> }

            return builder.create()
        }

        companion object {
            private const val telNumberKey = "tel_number"

            fun newInstance(telNumber: String): TelDialogFragment {
                val frag = TelDialogFragment()
                val args = Bundle()
                args.putString(telNumberKey, telNumber)
                frag.arguments = args
                return frag
            }
        }
    }

    /**
     * Fixed store addresses, each read through rawValue.
     */
    enum class WebUrl(val rawValue: String) {
        STORE("https://www.mainsite.example/store/"),
        TECHO_STORE("https://www.mainsite.example/store/techo/"),
        ONLINE_STORE("https://www.mainsite.example/store/online/")
    }

    companion object {
        /**
         * Milliseconds, as Handler.postDelayed expects.
         */
        private const val RELOAD_DELAY_INTERVAL: Long = 1000
        /**
         * These keys must match the ones getTags stores, or the og properties read nothing.
         */
        private const val openGraphUrl = "og:url"
        private const val openGraphTitle = "og:title"
        private const val openGraphDescription = "og:description"
        private const val openGraphImage = "og:image"

        const val WEB_VIEW_EXTRA_URL = "web_view_extra_url"
        const val WEB_VIEW_NEEDS_TO_GO_HOME = "web_view_needs_to_go_home"

        fun webViewResultIntent(goHome: Boolean): Intent {
            return Intent().putExtra(WEB_VIEW_NEEDS_TO_GO_HOME, goHome)
        }

        /**
         * True only for http or https URLs whose host ends with one of three suffixes. Each suffix
         * includes its leading dot, so only subdomains of those domains match.
         */
        fun shouldOpenInWebView(url: String): Boolean {
            val uri = Uri.parse(url)
            if (uri.scheme == "https" || uri.scheme == "http") {

                uri.host?.let { host ->
                    if (host.endsWith(".mainsite.example") || host.endsWith(".secondsite.example") || host.endsWith(".thirdsite.example")) return true
                }
            }
            return false
        }

        fun startWebViewActivityForResult(activity: FragmentActivity?, url: String) {
            if (activity != null && !activity.isFinishing && !url.isBlank()) {
                activity.startActivityForResult(WebViewActivity.intent(activity, url), DorrivexApp.RequestCode.WEB_VIEW.rawValue)
            }
        }

        /**
         * The WebView screen is started only when the URL was not handed to an external handler.
         */
        fun startActivityWithUrlForResult(activity: FragmentActivity?, url: String) {
            if (activity != null && !activity.isFinishing && !url.isBlank()) {
                if (!openUrlWithExternalActivityIfNeeded(activity, url)) {
                    startWebViewActivityForResult(activity, url)
                }
            }
        }

        /**
         * webViewで表示すべきURLの場合のみfalseを返す
         */
        internal fun openUrlWithExternalActivityIfNeeded(activity: FragmentActivity?, url: String?): Boolean {

            // Returns false for a finishing or missing activity, a null or blank URL, or an in-app
            // domain, so the caller shows it in the WebView. Every other case returns true, even
            // when the external launch fails or is skipped.
            if (activity == null || activity.isFinishing || url.isNullOrBlank()) return false

            // intent and market URLs go through openIntentScheme, mailto to a compose intent, and
            // tel to a confirmation dialog.
            when (getScheme(url)) {
                "intent", "market" -> openIntentScheme(activity, url)
                "mailto" -> presentMailComposer(activity, url)
                "tel" -> presentTelDialog(activity, url)

                else -> {
                    // Other URLs outside the in-app domains open in Custom Tabs when the service
                    // is present; otherwise they are parsed as an intent.
                    if (!shouldOpenInWebView(url)) {
                        if (isChromeCustomTabsSupported(activity)) {
                            openWithChromeCustomTabs(activity, url)
                        } else {
                            openIntentScheme(activity, url)
                        }
                    } else {
                        return false
                    }
                }
            }

            return true
        }

        internal fun getScheme(url: String?): String? {
            url?.let {
                val uri = Uri.parse(it)
                return uri.scheme
            }
            return null
        }

        /**
         * Only the recipient, subject and body headers are used. Four newlines are added after the
         * body; any other header is dropped.
         */
        private fun presentMailComposer(activity: FragmentActivity, url: String) {
            if (activity.isFinishing) return

            val mailTo = MailTo.parse(url)

            var subject: String? = null
            var body: String? = null

            for ((key, value) in mailTo.headers) {
                when (key) {
                    "subject" -> subject = value
                    "body" -> body = "$value\n\n\n\n"
                }
            }
            activity.startActivity(CommonUI.makeSendToIntent(mailTo.to, subject, body))
        }

        private fun presentTelDialog(activity: FragmentActivity, telNumber: String) {
            if (activity.isFinishing) return

            val frag = TelDialogFragment.newInstance(telNumber)
            frag.show(activity.supportFragmentManager, "tel_dialog")
        }

        private const val CHROME_PACKAGE = "com.android.chrome"

        private const val SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService"

        /**
         * Any service matching the Custom Tabs service action inside the package named by
         * CHROME_PACKAGE counts as support.
         */
        private fun isChromeCustomTabsSupported(activity: FragmentActivity): Boolean {
            if (activity.isFinishing) return false

            val serviceIntent = Intent(SERVICE_ACTION)
            serviceIntent.setPackage(CHROME_PACKAGE)
            val list = activity.packageManager.queryIntentServices(serviceIntent, 0)
            return list.isNotEmpty()
        }

        private fun openWithChromeCustomTabs(activity: FragmentActivity, url: String) {

            if (activity.isFinishing) return

            // The tab gets a yellow toolbar and no page title, hides its URL bar on scroll, and
            // adds the default share item.
            val customTabIntent = CustomTabsIntent.Builder()
                    .setShowTitle(false)
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.hoboYellow))
                    .enableUrlBarHiding()
                    .addDefaultShareMenuItem()
                    .build()

            val uri = Uri.parse(url)

            // Failures to launch, such as no activity handling the URI, are swallowed and nothing
            // opens.
            try {
                customTabIntent.launchUrl(activity, uri)
            } catch (e: Exception) {
                // ignore
            }
        }

        /**
         * A malformed intent URI opens nothing.
         */
        @Suppress("DEPRECATION")
        private fun openIntentScheme(activity: FragmentActivity, url: String) {

            if (activity.isFinishing) return

            // A malformed intent URI opens nothing.
            val intent = try { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) } catch (e: URISyntaxException) { null }
            intent?.let {
                // Web由来のintentでブラウザから起動できないActivityを起動させない
                it.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing the component and selector and adding BROWSABLE means a web link can
                // reach only activities that declare themselves browsable, never a named
                // component.
                it.component = null
                it.selector = null

                // When no activity resolves, the browser_fallback_url extra re-enters
                // startActivityWithUrlForResult. From there it may go to an external handler again
                // or to the WebView screen.
                if (activity.packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    activity.startActivity(intent)
                } else {
                    intent.getStringExtra("browser_fallback_url")?.let {
                        startActivityWithUrlForResult(activity, it)
                    }
                }
            }
        }
    }
}

/**
 * Lets a chain end with one call that hands it to the delegate for lifecycle binding.
 */
private fun <T : Any> Observable<T>.bindToLifeCycleByWebViewManagerDelegate(
        delegate: WebViewManager.Delegate
): Observable<T> {
    return delegate.bindObservableToLifeCycle(this)
}

/**
 * The Completable counterpart, used for the favorites and history writes.
 */
private fun Completable.bindToLifeCycleByWebViewManagerDelegate(
        delegate: WebViewManager.Delegate
): Completable {
    return delegate.bindCompletableToLifeCycle(this)
}
