package jp.co.dorrivex.hobonichiapp.webview

/**
 * The second tab when remote config gives it a web page.
 */
class Tab2WebViewFragment : WebViewFragment() {

    companion object {
        fun getInstance(url: String): Tab2WebViewFragment {
            // The URL is set before the fragment is handed out, so callers never get one without
            // it.
            val fragment = Tab2WebViewFragment()
            fragment.initialUrl = url
            return fragment
        }
    }
}
