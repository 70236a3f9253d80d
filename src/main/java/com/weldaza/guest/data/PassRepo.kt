/*
 * Builds one OkHttp client and a Moshi-backed Retrofit instance, then turns local files and
 * strings into multipart parts for the backend's read and check-in uploads. Both readDocument and
 * share build their part lists through the same two helpers, and profile storage is exposed
 * alongside as profiles.
 */
package com.weldaza.guest.data

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.File

class PassRepo(context: Context) {
    val profiles = ProfileStore(context)

    private val http = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
        .build()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Uses the weldaza.pass.url system property when set, otherwise the default; relative paths
     * like read resolve against it.
     */
    private val api: PassApi = Retrofit.Builder()
        .baseUrl(System.getProperty("weldaza.pass.url") ?: "https://guest-service.example/api/v1/pass/")
        .client(http)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(PassApi::class.java)

    /** Has the backend read a document without saving it. */
    suspend fun readDocument(doc: File, guestType: String, idType: String): PassReadResp {
        val parts = mutableListOf<MultipartBody.Part>()
        parts += filePart("document", doc)
        parts += formPart("guest_type", guestType)
        parts += formPart("id_type", idType)
        return api.read(parts)
    }

    // ---- sharing ----

    suspend fun fetchInfo(token: String) = api.info(token)

    suspend fun share(token: String, p: DocProfile): PassCheckinResp {
        // Each file is read while this list is built, so a missing image or selfie throws before
        // any request is sent.
        val parts = mutableListOf<MultipartBody.Part>(
            formPart("token", token),
            filePart("document", File(p.imagePath)),
            formPart("guest_type", p.guestType),
            formPart("id_type", p.idType)
        )
        // Adds the selfie part only when a selfie path is set, giving five parts instead of four.
        p.selfiePath?.let { parts += filePart("selfie", File(it)) }
        return api.checkin(parts)
    }

    // ---- helpers ----

    private fun filePart(name: String, f: File): MultipartBody.Part =
        MultipartBody.Part.createFormData(
            name, f.name, f.readBytes().toRequestBody("image/jpeg".toMediaType())
        )

    /**
     * Sends a text field; filePart always labels files image/jpeg.
     */
    private fun formPart(name: String, v: String) =
        MultipartBody.Part.createFormData(name, v)
}
