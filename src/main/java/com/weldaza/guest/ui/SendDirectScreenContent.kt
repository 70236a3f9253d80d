/*
 * Shows each saved document profile as a card with buttons that share it directly by WhatsApp or
 * email. The screen owns one hotel email text state and one snackbar host, and hands both to every
 * card along with the Android context. Every card's Email button therefore reads the same typed
 * address, and any button's failure is reported through the same snackbar. Each button calls
 * ShareDirect, and a false result shows a short message.
 */
package com.weldaza.guest.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weldaza.guest.data.DocProfile
import kotlinx.coroutines.launch

/** Sends saved documents straight to the hotel, on WhatsApp or by email to the address typed in. */
@Composable
fun SendDirectScreen(profiles: List<DocProfile>, back: () -> Unit) {
    val context = LocalContext.current
    // One state shared by every card, so any document's Email button uses whatever is typed at
    // click time.
    val hotelEmail = remember { mutableStateOf("") }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // showSnackbar is a suspend call, so each message is launched in the composition's scope,
    // which is cancelled when this screen leaves composition.
    val showSnack: (String) -> Unit = { scope.launch { snack.showSnackbar(it) } }
    Scaffold(snackbarHost = { SnackbarHost(snack) }) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Send directly", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(hotelEmail.value, { hotelEmail.value = it }, Modifier.fillMaxWidth(), label = { Text("Hotel email") })
            // With an empty list only this hint appears, because the loop below draws no cards.
            if (profiles.isEmpty()) Text("Add a document first.")
            // Card's content lambda has a ColumnScope receiver, and with() brings the holder into
            // scope so its ColumnScope.Content extension can be called there.
            profiles.forEach { p ->
                Card(Modifier.fillMaxWidth()) { with(SendDirectScreenContent(p, context, showSnack, hotelEmail)) { Content() } }
            }
            OutlinedButton(onClick = back) { Text("Back") }
        }
    }
}

// Card body for one document: title, number/type line and the two direct-share buttons.
private class SendDirectScreenContent(
    private val profile: DocProfile,
    private val context: Context,
    private val showSnack: (String) -> Unit,
    private val hotelEmail: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A blank display name falls back to the document type, so a card is never titled with an
        // empty string.
        val displayName = profile.displayName.ifBlank { profile.docType }
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(displayName, style = MaterialTheme.typography.titleMedium)
            // A blank number shows as a dash, e.g. no number and type Passport gives "—  ·
            // Passport".
            Text("${profile.docNumber.ifBlank { "—" }}  ·  ${profile.docType}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            // Both buttons use weight(1f), so they split the row's width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { if (!ShareDirect.whatsapp(context, profile)) showSnack("No app to share with was found.") }, modifier = Modifier.weight(1f)) { Icon(Icons.Filled.Forward, null); Text("WhatsApp", Modifier.padding(start = 6.dp)) }
                // The address is read from the state when clicked, so it may be empty if nothing
                // was typed.
                OutlinedButton(onClick = { if (!ShareDirect.email(context, profile, hotelEmail.value)) showSnack("No email app was found.") }, modifier = Modifier.weight(1f)) { Icon(Icons.Filled.Email, null); Text("Email", Modifier.padding(start = 6.dp)) }
            }
        }
    }
}
