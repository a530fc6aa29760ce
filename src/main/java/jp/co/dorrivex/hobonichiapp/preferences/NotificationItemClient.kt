/*
 * Retrofit interface that fetches the notification history as a JSON list. fetch fills the {json}
 * path segment with a file name such as json or jsonDev.
 */
package jp.co.dorrivex.hobonichiapp.preferences

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface NotificationItemClient {
    /**
     * max-age=0 makes any cached copy stale at once, so each fetch revalidates and gets the
     * current list.
     */
    @Headers("Cache-Control: max-age=0")
    @GET(apiPath)
    fun fetch(@Path("json") jsonFile: String): Single<List<NotificationItem>>

    companion object {
        const val baseURL = "https://www.app-host.example"
        const val apiPath = "/hoboapp/data/{json}"

        const val json = "notification_history.json"
        const val jsonDev = "notification_history_dev.json"
    }
}
