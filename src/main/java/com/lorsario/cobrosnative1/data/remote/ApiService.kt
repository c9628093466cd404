package com.lorsario.cobrosnative1.data.remote

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The backend's Retrofit client. Its base URL is one setting, the system property cobros.api.url,
 * read once when the object is first used; without it the app talks to http://127.0.0.1:8080/.
 */
object ApiService {
    val baseUrl: String = System.getProperty("cobros.api.url")?.takeIf { it.isNotBlank() }
        ?.let { if (it.endsWith("/")) it else "$it/" } ?: "http://127.0.0.1:8080/"

    // The server's session cookies go back with later calls, as a browser would send them; the
    // profile photo upload carries no sid field of its own.
    private val cookieJar = object : CookieJar {
        private val cookies = mutableMapOf<String, Cookie>()
        @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { this.cookies[it.name] = it }
        }
        @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> =
            cookies.values.filter { it.matches(url) }
    }

    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(NetworkMonitorInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: CobrosApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CobrosApi::class.java)
}
