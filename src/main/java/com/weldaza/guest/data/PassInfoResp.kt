package com.weldaza.guest.data

import com.squareup.moshi.JsonClass

/** GET pass/info?token= */
@JsonClass(generateAdapter = true)
data class PassInfoResp(
    val property: String? = null,
    val brand: String = "this hotel",
    val enabled: Boolean = false,
    val stay_id: Int? = null,
)
