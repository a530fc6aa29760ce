/*
 * Declares a Retrofit GET of the recommended-items JSON path. With max-age=0, caches must
 * revalidate, and the decoded list arrives once through a Single.
 */
package jp.co.dorrivex.hobonichiapp.recommended

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers

interface RecommendedItemClient {
    companion object {
        const val baseURL = "https://www.app-content.example"
        const val apiPath = "/hoboapp/data/recommend.json"
    }

    @GET(apiPath)
    @Headers("Cache-Control: max-age=0")
    fun fetch(): Single<MutableList<RecommendedItem>>
}
