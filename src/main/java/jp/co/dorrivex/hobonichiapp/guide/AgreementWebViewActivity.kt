/*
 * Supplies a web view activity without the bookmark menu item; intent() builds the Intent that
 * launches it, carrying the URL under the "web_view_extra_url" extra.
 */
package jp.co.dorrivex.hobonichiapp.guide

import android.content.Context
import android.content.Intent

import jp.co.dorrivex.hobonichiapp.webview.WebViewActivity

class AgreementWebViewActivity : WebViewActivity() {

    override fun hasBookmarkMenuItem(): Boolean = false

    companion object {
        fun intent(context: Context, url: String): Intent =
            Intent(context, AgreementWebViewActivity::class.java)
                .putExtra("web_view_extra_url", url)
    }
}
