/*
 * Declares a Retrofit GET of the random-item JSON path, which emits the decoded list once through
 * an RxJava Single.
 */
package jp.co.dorrivex.hobonichiapp.random

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers

interface RandomItemClient {
    companion object {
        const val baseURL = "https://www.app-content.example"
        const val apiPath = "/hoboapp/data/random.json"
    }

    @GET(apiPath)
    @Headers("Cache-Control: max-age=0")
    fun fetch(): Single<MutableList<RandomItem>>
}
