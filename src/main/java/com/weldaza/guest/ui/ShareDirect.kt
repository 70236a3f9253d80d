package com.weldaza.guest.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.weldaza.guest.data.DocProfile
import java.io.File

/**
 * Hands the guest's check-in details and document photo to the hotel,
 * either on WhatsApp or by email.
 */
object ShareDirect {

    /**
     * Fields that are missing or blank are dropped, so no "Label:" line is left empty; with none
     * present only the greeting and footer remain.
     */
    fun message(p: DocProfile): String {
        val values = p.values
        fun line(label: String, key: String) =
            values[key]?.takeIf { it.isNotBlank() }?.let { "$label: $it" }
        return listOfNotNull(
            line("Guest name", "full_name_latin"),
            line("Nationality", "nationality"),
            line("Passport / ID no.", "document_number"),
            line("Date of birth", "dob_gregorian"),
            line("Document expiry", "date_of_expiry"),
            line("Visa number", "visa_number"),
            line("Visa type", "visa_type"),
        ).joinToString("\n", prefix = "Hello, I'd like to pre-fill my check-in. My details:\n") +
            "\n\nSent via CheckinBuddy (checkinbuddy.example). My document photo is attached."
    }

    /**
     * The authority must match the provider declared in the manifest, or getUriForFile throws for
     * this path.
     */
    private fun imageUri(context: Context, p: DocProfile): Uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", File(p.imagePath)
    )

    /** Opens WhatsApp (then WhatsApp Business if that is missing) with the photo + details.
     *  Falls back to the system chooser. Returns false only if no app can take it. */
    fun whatsapp(context: Context, p: DocProfile): Boolean {
        // The read grant on the content URI lets the receiving app open the photo without storage
        // permission of its own.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, imageUri(context, p))
            putExtra(Intent.EXTRA_TEXT, message(p))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Each try gets its own copy of the base intent, so setting a package never leaks into the
        // later attempts or the chooser fallback.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                context.startActivity(Intent(send).setPackage(pkg))
                return true
            } catch (e: ActivityNotFoundException) { /* try next */ }
        }
        // Reached only when neither WhatsApp package has a matching activity; false means no
        // installed app accepts the send.
        return try {
            context.startActivity(Intent.createChooser(send, "Send to the hotel"))
            true
        } catch (e: ActivityNotFoundException) { false }
    }

    /** Opens the email composer pre-filled (optionally with the hotel's address). */
    fun email(context: Context, p: DocProfile, to: String?): Boolean {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, imageUri(context, p))
            putExtra(Intent.EXTRA_TEXT, message(p))
            val name = p.values["full_name_latin"]
            // A missing or blank name falls back to "guest", so the dash is never left bare.
            putExtra(Intent.EXTRA_SUBJECT, "Pre-arrival check-in — ${name?.ifBlank { null } ?: "guest"}")
            // A blank address adds no recipient, so the composer opens with the To field empty.
            if (!to.isNullOrBlank()) putExtra(Intent.EXTRA_EMAIL, arrayOf(to.trim()))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            context.startActivity(Intent.createChooser(send, "Send to the hotel by email"))
            true
        } catch (e: ActivityNotFoundException) { false }
    }
}
