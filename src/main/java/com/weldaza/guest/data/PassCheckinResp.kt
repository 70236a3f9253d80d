/*
 * Holds the check-in reply; each field has a default, so missing JSON fields still parse.
 */
package com.weldaza.guest.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PassCheckinResp(
    val ok: Boolean = false,
    val guest_id: Int? = null,
    val stay_id: Int? = null,
    val status: String? = null,
    val brand: String? = null,
)
