package com.weldaza.guest.data

import com.squareup.moshi.JsonClass

/**
 * A saved guest document profile; its document image (and selfie, if any)
 * is uploaded when the profile is shared.
 */
@JsonClass(generateAdapter = true)
data class DocProfile(
    val id: String,
    val docType: String,
    val guestType: String,
    val idType: String,
    val displayName: String,
    val docNumber: String,
    val trustTier: Int,
    val imagePath: String,          // path of the document image
    val selfiePath: String? = null,
    val values: Map<String, String> = emptyMap(),
    val addedAt: Long = 0L,
)
