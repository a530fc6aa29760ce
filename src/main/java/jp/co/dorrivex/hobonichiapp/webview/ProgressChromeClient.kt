/*
 * Chrome client that copies the WebView's page load progress, from 0 to 100, into the given
 * ProgressBar.
 */
package jp.co.dorrivex.hobonichiapp.webview

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

internal class ProgressChromeClient(private val progressBar: ProgressBar): WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar.progress = newProgress
    }
}
