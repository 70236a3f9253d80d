package com.weldaza.guest.ui

import com.weldaza.guest.data.PassInfoResp

// Holds the pass token and pass info shared across screens.
object PassFlow {
    /**
     * Null until a pass is loaded; screens read these shared fields directly.
     */
    var token: String? = null
    var info: PassInfoResp? = null
}
