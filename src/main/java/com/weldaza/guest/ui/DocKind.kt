package com.weldaza.guest.ui

/** Document kind the guest photographs, with its guest type and id type. */
internal data class DocKind(val label: String, val guestType: String, val idType: String)

/** The kinds a guest picks from when adding a document. */
internal val DocKinds = listOf(
    DocKind("Passport", "visitor", "passport"),
    DocKind("National ID card", "citizen", "national_id"),
)
