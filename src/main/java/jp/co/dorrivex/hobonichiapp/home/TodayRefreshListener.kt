/*
 * On swipe-to-refresh, asks the fragment to reload, then clears the spinner as soon as reload
 * returns.
 */
package jp.co.dorrivex.hobonichiapp.home

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener

internal class TodayRefreshListener(
    private val layout: SwipeRefreshLayout,
    private val fragment: TodayFragment
) : OnRefreshListener {
    override fun onRefresh() {
        fragment.reload()
        layout.isRefreshing = false
    }
}
