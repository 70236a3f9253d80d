package com.weldaza.guest.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

/**
 * Saved document profiles, kept encrypted on the device in EncryptedSharedPreferences. The document
 * photo (and optional selfie) are copied into the app's private files so they can be reused later.
 */
class ProfileStore(private val context: Context) {

    private val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "weldaza_secure",
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    private val adapter: JsonAdapter<List<DocProfile>> = moshi.adapter<List<DocProfile>>(
        Types.newParameterizedType(List::class.java, DocProfile::class.java)
    )

    // Private copies of any saved photos live here (cleaned up on removal).
    private val dir: File = File(context.filesDir, "profiles").apply { mkdirs() }

    /**
     * Unreadable or malformed stored JSON yields an empty list rather than an error, and the next
     * save then replaces it.
     */
    fun list(): List<DocProfile> =
        runCatching { adapter.fromJson(prefs.getString("profiles", "[]") ?: "[]") }.getOrNull() ?: emptyList()

    /**
     * apply() writes asynchronously; the in-memory value is updated at once, so a following list()
     * sees the change.
     */
    private fun save(all: List<DocProfile>) = prefs.edit().putString("profiles", adapter.toJson(all)).apply()

    /** Stores a profile, copying the photo(s) into private storage. Returns the stored profile. */
    fun add(p: DocProfile, docFile: File, selfieFile: File?): DocProfile {
        // Photo names come from the profile id, so re-adding an id overwrites its earlier copies
        // in place.
        val img = File(dir, "${p.id}.jpg").also { docFile.copyTo(it, overwrite = true) }
        val selfie = selfieFile?.let { File(dir, "${p.id}_selfie.jpg").also { d -> it.copyTo(d, overwrite = true) } }
        val stored = p.copy(imagePath = img.absolutePath, selfiePath = selfie?.absolutePath)
        // Any earlier entry with the same id is replaced, not duplicated, and the stored copy
        // moves to the end of the list.
        save(list().filter { it.id != p.id } + stored)
        return stored
    }

    fun remove(id: String) {
        // Deletes the photo files before rewriting the list, so a failed delete is ignored and the
        // entry is still dropped; an unknown id removes no file.
        list().firstOrNull { it.id == id }?.let { runCatching { File(it.imagePath).delete() }; it.selfiePath?.let { p -> runCatching { File(p).delete() } } }
        save(list().filter { it.id != id })
    }

    fun get(id: String): DocProfile? = list().firstOrNull { it.id == id }
}
