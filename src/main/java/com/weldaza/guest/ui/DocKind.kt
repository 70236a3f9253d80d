package com.weldaza.guest.ui

/** Document kind the guest photographs, with its guest type and id type. */
internal data class DocKind(val label: String, val guestType: String, val idType: String)
