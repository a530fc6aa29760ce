/*
 * Swipe-to-refresh listener that reloads the current page through the manager.
 */
package jp.co.dorrivex.hobonichiapp.webview

import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class WebViewManagerRefreshListener(
    private val layout: SwipeRefreshLayout,
    private val manager: WebViewManager,
    private val activity: FragmentActivity
): SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        manager.reload()
        // The spinner is cleared at once, not when the load finishes.
        layout.isRefreshing = false
    }
}
