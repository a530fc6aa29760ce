/*
 * Long-press handler that offers download or share for images in the WebView. It reads the
 * WebView's hit test under the press, and only for an image or linked image with an http or https
 * URL does it show the dialog and consume the event.
 */
package jp.co.dorrivex.hobonichiapp.webview

import android.view.View
import android.webkit.WebView.HitTestResult

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import jp.co.dorrivex.hobonichiapp.R

internal class WebViewManagerLongClickListener(
    private val manager: WebViewManager,
    private val activity: FragmentActivity
): View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val hitTestResult = manager.webView!!.hitTestResult
        val type = hitTestResult.type
        // A hit without an extra URL, such as plain text, falls through to the default long-press
        // handling.
        val url = hitTestResult.extra ?: return false
        if((type == HitTestResult.IMAGE_TYPE ||
            type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) &&
            (url.startsWith("http:") || url.startsWith("https:"))) {
            val menuItems = arrayOf<String>(
                activity.getString(R.string.web_download_image),
                activity.getString(R.string.web_share_image_title)
            )
            AlertDialog.Builder(activity)
                .setItems(menuItems) { _, position ->
                    when (position) {
                        // Positions follow the menuItems order: 0 downloads, 1 shares.
                        0 -> manager.downloadUrl(url, null, null)
                        1 -> manager.shareLink(R.string.web_share_image_title, url, null)
                    }
                }
                .show()
            return true
        }
        return false
    }
}
