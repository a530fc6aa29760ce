/*
 * Installs one app-wide Picasso that downloads through the HttpClientManager client. The singleton
 * can be set only once, so later calls are ignored.
 */
package jp.co.dorrivex.hobonichiapp

import android.content.Context

import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

fun instantiatePicasso(context: Context) {
    try {
        Picasso.setSingletonInstance(Picasso.Builder(context).downloader(OkHttp3Downloader(HttpClientManager.client)).build())
    } catch (ignore: IllegalStateException) {
        // The singleton instance has already been set
    }
}
