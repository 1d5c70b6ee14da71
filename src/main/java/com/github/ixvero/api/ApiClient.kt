package com.github.ixvero.api

import com.github.ixvero.account.AccountManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The server's address is the setting "ixvero.server" (a system property); by default the
     * server runs on this machine.
     */
    const val SERVER_SETTING = "ixvero.server"
    private const val DEFAULT_SERVER = "http://127.0.0.1:8080/"

    /**
     * The base URL the cached service was built for, paired with that service.
     */
    private var built: Pair<String, ApiService>? = null

    /**
     * Built again only when the setting has changed. Every call carries the signed-in account's
     * token.
     */
    val service: ApiService
        /**
         * Synchronized so two callers cannot build and store different services at the same time.
         */
        @Synchronized get() {
            // Retrofit needs a base URL that ends in "/", as the default does.
            val baseUrl = System.getProperty(SERVER_SETTING, DEFAULT_SERVER)
            built?.let { (url, service) -> if (url == baseUrl) return service }
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val token = AccountManager.account?.token
                    // The token is read on every request, so signing in or out takes effect
                    // without a rebuild. With no account the header is left off.
                    val request = chain.request().newBuilder()
                    if (token != null) request.header("token", token)
                    chain.proceed(request.build())
                }
                .build()
            val service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
            built = baseUrl to service
            return service
        }
}
