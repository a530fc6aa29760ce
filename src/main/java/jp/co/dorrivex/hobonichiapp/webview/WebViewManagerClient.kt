/*
 * Drives a WebView for WebViewManager: it routes navigations, tracks each page load and reports
 * failures. A navigation passes through shouldOverrideUrlLoading, which may hand it to an external
 * app or to home; an accepted load then runs onPageStarted, shouldInterceptRequest for its
 * resources, and finally onPageFinished or onReceivedError. All state lives on the manager, such
 * as loadingState, loadingInitialUrl, updateUrl, historyUrl and mixedContentCheckUrl, and
 * onPageStarted resets the per-page parts before the finish and error handlers read them. An
 * offline failure arms a ConnectivityReceiver that reloads once the network returns.
 */
package jp.co.dorrivex.hobonichiapp.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.FragmentActivity

import jp.co.dorrivex.hobonichiapp.ConnectivityReceiver
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.isHomeUrl
import jp.co.dorrivex.hobonichiapp.tracking.EventTracker
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager.LoadingInitialUrlState
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager.LoadingState

internal class WebViewManagerClient(
    private val manager: WebViewManager,
    private val activity: FragmentActivity,
    private val progressBar: ProgressBar
) : WebViewClient() {
    /**
     * Returning true stops the WebView from loading the URL itself. The checks run in order, so a
     * URL claimed by an external activity is never treated as home, and only URLs that pass both
     * checks are logged and left to the default handling.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if(url == null) {
            return false
        }
        if(WebViewManager.openUrlWithExternalActivityIfNeeded(activity, url)) {
            return true
        }
        if(url.isHomeUrl()) {
            manager.delegate?.gotoHome()
            return true
        }
        manager.delegate?.logContentIfNeeded(manager.webView!!, url)
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Runs for each resource request, off the main thread, and reports mixed content when a plain
     * http request appears while an https page is loaded.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        request?.url?.scheme?.let { scheme ->
            manager.mixedContentCheckUrl?.let { url ->
                if(scheme == "http") {
                    EventTracker.logWebErrorEvent(
                        EventTracker.AnalyticsWebErrorEvent.MIXED_CONTENT_ERROR,
                        null,
                        url
                    )
                    // Clearing the page URL limits the report to one event per page: an https page
                    // pulling three http images logs once, with the page URL, until onPageStarted
                    // sets it again.
                    manager.mixedContentCheckUrl = null
                }
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Only https pages are checked; any other scheme sets null, so shouldInterceptRequest logs
        // nothing for that page.
        manager.mixedContentCheckUrl = when(WebViewManager.getScheme(url)) {
            "https" -> url
            else -> null
        }
        super.onPageStarted(view, url, favicon)
        manager.appBar?.let {
            it.setExpanded(true)
        }
        showProgressBar(true)
        manager.loadingState = LoadingState.LOADING
        // The previous page's ogMap entries are dropped so values read after this load belong to
        // this page.
        manager.ogMap.clear()
        url?.let {
            manager.startBookmarkListener(it)
        }
        // Cleared on every start so the previous page's value does not outlive it; only
        // onPageFinished sets it again.
        manager.historyUrl = null
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        if(manager.isFinishing) {
            return
        }
        showProgressBar(false)
        manager.updateMenuButtons()
        // During the initial load, a pending update whose target is the initial URL is already met
        // by this load, so updateUrl is cleared before updateIfNeeded runs at the end.
        if(manager.loadingInitialUrl == LoadingInitialUrlState.LOADING &&
                manager.needsUpdate &&
                manager.updateUrl == manager.initialUrl) {
            manager.updateUrl = null
        }
        if(manager.webView != null) {
            manager.loadingInitialUrl = LoadingInitialUrlState.DONE
        }
        manager.loadingState = LoadingState.DONE
        url?.let {
            manager.startBookmarkListener(it)
            // History waits for the tags because it needs ogTitle; the page must also be allowed
            // by the database, the account available, and the load not a state restore.
            manager.getTags {
                if(! manager.isFinishing &&
                   DatabaseManager.canAddToHistories(url) &&
                   manager.ogTitle != null &&
                   AccountManager.isAvailable &&
                   ! manager.stateRestored) {
                    manager.historyUrl = url
                    if(manager.isVisibleToUser) {
                        manager.saveHistory()
                    }
                }
                // Reset inside the callback so only the first finished load after a restore skips
                // history.
                manager.stateRestored = false
            }
        }
        // Replaces the message id that onReceivedError set for an earlier failed load.
        manager.toastMessageId = -1
        manager.updateIfNeeded()
    }

    /**
     * Any failure ends the progress UI and is logged; the connection check then picks between
     * retrying and giving up.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)

        if(manager.isFinishing) {
            return
        }

        showProgressBar(false)
        manager.updateMenuButtons()
        EventTracker.logWebErrorEvent(
            EventTracker.AnalyticsWebErrorEvent.ERROR, description, failingUrl
        )

        if(! ConnectivityReceiver.isConnected(activity)){
            // Reload once the connection comes back
            manager.connectivityReceiver = ConnectivityReceiver(object: ConnectivityReceiver.Observer {
                override fun onConnected() {
                    // NEEDS_LOAD guards the reload: any new load sets LOADING in onPageStarted
                    // first, so a page opened since the failure is not reloaded.
                    if(manager.loadingState == LoadingState.NEEDS_LOAD) {
                        manager.reload()
                    }
                }
                override fun onDisconnected() {}
            })
            manager.connectivityReceiver?.let {
                it.startObserving(activity)
            }
            // The early return leaves loadingInitialUrl and updateUrl untouched, so the initial
            // load and any pending update stay outstanding for the reload.
            manager.loadingState = LoadingState.NEEDS_LOAD
            manager.toastMessageId = R.string.web_error_could_not_finish_not_connected
            manager.updateToastWithMessageId()
            return
        }

        // Online, the failure is final: the load counts as done and a pending update is dropped
        // instead of retried.
        manager.loadingState = LoadingState.DONE
        if(manager.webView != null) {
            manager.loadingInitialUrl = LoadingInitialUrlState.DONE
        }
        manager.updateUrl = null
        manager.toastMessageId = R.string.web_error_could_not_finish
        manager.updateToastWithMessageId()
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // Only logs; HTTP error statuses change no loading state and show no toast.
        super.onReceivedHttpError(view, request, errorResponse)
        EventTracker.logWebErrorEvent(
            EventTracker.AnalyticsWebErrorEvent.HTTP_ERROR,
           errorResponse?.reasonPhrase,
            request?.url?.toString()
        )
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // The base implementation cancels the load; a null error logs the text "null", since
        // Kotlin's toString on a null receiver returns it.
        super.onReceivedSslError(view, handler, error)
        EventTracker.logWebErrorEvent(
            EventTracker.AnalyticsWebErrorEvent.SSL_ERROR,
            error?.primaryError.toString(),
            error?.url?.toString()
        )
    }

    /**
     * Toggles the progress bar and the reload menu item, which shows a cancel icon and title while
     * loading; the item may be absent without a toolbar or menu.
     */
    private fun showProgressBar(visible: Boolean) {
        val item = manager.toolBar?.menu?.findItem(R.id.menu_item_reload)
        if(visible) {
            // Starts from 0 so the bar does not show the previous page's value before
            // ProgressChromeClient updates it.
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE
            progressBar.animate()
                    .setDuration(100)
                    .alpha(1.0f)
            item?.setIcon(R.drawable.menu_item_cancel)
            item?.setTitle(R.string.button_cancel)
        } else {
            progressBar.animate()
                    .setDuration(500)
                    .alpha(0f)
            progressBar.visibility = View.GONE
            item?.setIcon(R.drawable.menu_item_reload)
            item?.setTitle(R.string.web_button_reload)
        }
    }
}
