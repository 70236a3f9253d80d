/*
 * Declares the Retrofit endpoints of the pass service; both uploads send a caller-built list of
 * multipart parts, while info passes the token as a query parameter.
 */
package com.weldaza.guest.data

import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface PassApi {
    @Multipart @POST("read")
    suspend fun read(@Part parts: List<@JvmSuppressWildcards MultipartBody.Part>): PassReadResp

    @GET("info")
    suspend fun info(@Query("token") token: String): PassInfoResp

    @Multipart @POST("checkin")
    suspend fun checkin(@Part parts: List<@JvmSuppressWildcards MultipartBody.Part>): PassCheckinResp
}
