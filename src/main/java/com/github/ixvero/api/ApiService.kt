package com.github.ixvero.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The server's calls. Each answers with an [ApiResult]; those after login need the token that
 * [ApiClient] adds.
 */
interface ApiService {
    /**
     * Paths are relative to the base URL, so they carry no leading slash.
     */
    @POST("user/login")
    suspend fun login(@Body body: LoginBody): Response<ApiResult<LoginData>>

    /**
     * The phone goes in the query, e.g. user/verifyCode?phone=13800138000.
     */
    @GET("user/verifyCode")
    suspend fun fetchVerifyCode(@Query("phone") phone: String): Response<ApiResult<Any>>

    @POST("user/register")
    suspend fun register(@Body body: RegisterBody): Response<ApiResult<Any>>

    @POST("user/resetPassword")
    suspend fun resetPassword(@Body body: ResetPasswordBody): Response<ApiResult<Any>>

    @POST("user/changePassword")
    suspend fun changePassword(@Body body: ChangePasswordBody): Response<ApiResult<Any>>

    /**
     * Needs the token; answers with the account's invite code.
     */
    @GET("user/info")
    suspend fun userInfo(): Response<ApiResult<User>>

    /**
     * The account's messages with an index below [index], newest first, at most [size] of them.
     */
    @GET("orders")
    suspend fun orders(@Query("index") index: Int, @Query("size") size: Int): Response<ApiResult<OrderPage>>

    @POST("message")
    suspend fun postMessage(@Body body: MessageBody): Response<ApiResult<Any>>

    @GET("merchants")
    suspend fun merchants(): Response<ApiResult<List<Merchant>>>

    /**
     * Needs the token; the prices come back as plain numbers.
     */
    @GET("award")
    suspend fun award(): Response<ApiResult<Award>>

    @GET("app/version")
    suspend fun appVersion(): Response<ApiResult<AppVersion>>
}
