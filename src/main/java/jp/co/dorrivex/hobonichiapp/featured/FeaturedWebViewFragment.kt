/*
 * Supplies a web view fragment that shows the notification menu item; getInstance creates it and
 * sets initialUrl before returning it.
 */
package jp.co.dorrivex.hobonichiapp.featured

import jp.co.dorrivex.hobonichiapp.webview.WebViewFragment

class FeaturedWebViewFragment : WebViewFragment() {

    override fun hasNotificationMenuItem(): Boolean = true

    companion object {
        fun getInstance(url: String): FeaturedWebViewFragment {
            val fragment = FeaturedWebViewFragment()
            fragment.initialUrl = url
            return fragment
        }
    }
}
