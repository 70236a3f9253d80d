package com.weldaza.guest.data

import com.squareup.moshi.JsonClass

/** POST pass/read response. */
@JsonClass(generateAdapter = true)
data class PassReadResp(
    val trust_tier: Int? = null,
    val read_strategy: String? = null,
    val registry_id: String? = null,
    val guest_type: String? = null,
    val values: Map<String, String> = emptyMap(),
    val sources: Map<String, String> = emptyMap(),
)
