/*
 * Retrofit service that fetches the home content once as a Single.
 */
package jp.co.dorrivex.hobonichiapp.home

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers

interface HomeContentClient {

    /**
     * max-age=0 makes caches revalidate instead of serving a stored copy.
     */
    @Headers("Cache-Control: max-age=0")
    @GET(apiPath)
    fun fetch(): Single<HomeContent>

    companion object {
        const val baseURL = "https://www.sample-diary.example"
        const val apiPath = "/hoboapp/data/home.json"
    }
}
