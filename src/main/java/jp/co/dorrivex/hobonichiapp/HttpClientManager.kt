package jp.co.dorrivex.hobonichiapp

import android.content.Context

import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import java.io.File

/**
 * The one OkHttp client of the app's feeds and images, with a disk cache.
 *
 * When the system property "hoboapp.content.server" names a server (e.g. "http://localhost:8123"),
 * every request goes to that server instead, with its path and query kept. Absent, requests go to
 * the hosts they name.
 */
object HttpClientManager {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    private const val CACHE_SIZE = 20L * 1024 * 1024
    const val CONTENT_SERVER_PROPERTY = "hoboapp.content.server"

    lateinit var client: OkHttpClient
        private set

    /**
     * Only the first call builds the client; later calls keep it and its cache.
     */
    fun instantiate(context: Context) {
        if (this::client.isInitialized) return

        val builder = OkHttpClient.Builder()
            .cache(Cache(File(context.cacheDir, "http_cache"), CACHE_SIZE))

        // HttpUrl.parse gives null for an unparsable value, so no interceptor is added and
        // requests go to their own hosts.
        System.getProperty(CONTENT_SERVER_PROPERTY)?.let { HttpUrl.parse(it) }?.let { server ->
            builder.addInterceptor { chain ->
                val url = chain.request().url().newBuilder()
                    .scheme(server.scheme()).host(server.host()).port(server.port())
                    .build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }

        client = builder.build()
    }

    fun evictCache() {
        // Before instantiate there is no cache to evict, so this does nothing.
        if (this::client.isInitialized) client.cache()?.evictAll()
    }
}
