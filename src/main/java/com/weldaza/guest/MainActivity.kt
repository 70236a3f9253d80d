/*
 * Runs a single-activity Compose app that keeps scanned identity documents and shares them with a
 * hotel's check-in pass. Navigation is a screen name held in App. go re-reads the saved profiles
 * from PassRepo, clears the message and switches screen, and the system back button returns to
 * home from any other screen. A pass comes either from a check-in link at start or from a scanned
 * QR code. Both go through loadPass, which stores the token and the fetched info in PassFlow, and
 * PassScreen later reads both from there. Network and storage calls run on Dispatchers.IO inside
 * coroutines tied to each screen's composition.
 */
package com.weldaza.guest

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.weldaza.guest.data.DocProfile
import com.weldaza.guest.data.PassRepo
import com.weldaza.guest.ui.AppTheme
import com.weldaza.guest.ui.DocKinds
import com.weldaza.guest.ui.PassFlow
import com.weldaza.guest.ui.QrScanView
import com.weldaza.guest.ui.SendDirectScreen
import com.weldaza.guest.ui.tokenFromUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One repo is made per activity creation and handed to every screen, so all screens read
        // and write through this one instance.
        val repo = PassRepo(this)
        // A check-in link (https://checkinbuddy.example/a/<token>) loads its pass; any other start
        // opens on the saved documents.
        val linkToken = tokenFromUrl(intent?.dataString)
        setContent { AppTheme { App(repo, linkToken) } }
    }
}

@Composable
private fun App(repo: PassRepo, linkToken: String?) {
    var screen by remember { mutableStateOf("home") }
    // This is a snapshot, not a live view: it changes only when go re-reads it, so code that adds
    // or removes profiles must call go afterwards for the list to update.
    var profiles by remember { mutableStateOf(repo.profiles.list()) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun go(to: String) { profiles = repo.profiles.list(); message = null; screen = to }
    fun loadPass(token: String) {
        scope.launch {
            // The token is stored before the fetch, so whenever info is set it belongs to this
            // token; PassScreen relies on that when it reads the token with !!.
            PassFlow.token = token
            PassFlow.info = runCatching { withContext(Dispatchers.IO) { repo.fetchInfo(token) } }.getOrNull()
            // The message is set after go because go clears it; in the other order a failed load
            // would show nothing. An exception thrown by fetchInfo becomes null through
            // runCatching and ends here too.
            if (PassFlow.info != null) go("pass") else { go("home"); message = "Could not load the hotel's pass." }
        }
    }
    // Runs once when App first composes; without a link token nothing is loaded and the home list
    // shows.
    LaunchedEffect(Unit) { linkToken?.let(::loadPass) }
    // Enabled only away from home, so back on the home list is left to the activity's default
    // handling.
    BackHandler(screen != "home") { go("home") }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Any name other than add, scan, pass or send draws the home list. A scanned code goes
        // through the same loadPass as a link, so success opens the pass screen and failure
        // returns home with the message.
        when (screen) {
            "add" -> AddDocScreen(repo) { go("home") }
            "scan" -> ScanScreen(::loadPass) { go("home") }
            "pass" -> PassScreen(repo, profiles, { go("send") }) { go("home") }
            "send" -> SendDirectScreen(profiles) { go("home") }
            else -> ScreenColumn {
                Text("Saved documents", style = MaterialTheme.typography.titleLarge)
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = { go("add") }) { Text("Add document") }
                OutlinedButton(onClick = { go("scan") }) { Text("Scan hotel QR") }
                OutlinedButton(onClick = { go("send") }) { Text("Send directly") }
                if (profiles.isEmpty()) Text("No saved documents yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                profiles.forEach { p ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A profile with a blank name, for example one whose read gave no
                                // full_name_latin, is listed under its document type instead.
                                Text(p.displayName.ifBlank { p.docType }, style = MaterialTheme.typography.titleMedium)
                                Text(p.docNumber, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Removal is by id, and go("home") then re-reads the list so the card
                            // disappears; without it the snapshot would still show the removed
                            // profile.
                            TextButton(onClick = { repo.profiles.remove(p.id); go("home") }) { Text("Remove") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scrolls the whole screen, with the padding inside the scroll so it moves with the content and
 * children spaced 10 dp apart.
 */
@Composable
private fun ScreenColumn(content: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
) { content() }

@Composable
private fun AddDocScreen(repo: PassRepo, done: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fixed names in the cache folder mean each new photo overwrites the last. remember keeps the
    // same File across recompositions, so the launched URI and the later read point at one file.
    val doc = remember { File(ctx.cacheDir, "document.jpg") }
    val selfie = remember { File(ctx.cacheDir, "selfie.jpg") }
    var kind by remember { mutableStateOf(DocKinds[0]) }
    var hasDoc by remember { mutableStateOf(false) }
    // Starts false on each visit to this screen, so a selfie.jpg left in the cache by an earlier
    // add is attached only if a selfie is taken now.
    var hasSelfie by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // TakePicture reports true only when the camera app saved the picture; a later cancelled
    // retake does not reset hasDoc.
    val takeDoc = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) hasDoc = true }
    val takeSelfie = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) hasSelfie = true }
    // The authority must be the one the app's FileProvider is declared under, otherwise
    // getUriForFile throws; the camera app writes into the cache file through this content URI.
    fun uri(f: File) = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    ScreenColumn {
        Text("Add document", style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DocKinds.forEach { k -> FilterChip(k == kind, onClick = { kind = k }, label = { Text(k.label) }) }
        }
        OutlinedButton(onClick = { takeDoc.launch(uri(doc)) }) { Text("Take photo") }
        OutlinedButton(onClick = { takeSelfie.launch(uri(selfie)) }) { Text("Take selfie (optional)") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The read starts only once the document is photographed.
        Button(enabled = hasDoc, onClick = {
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // The read must finish before the profile is built. If it throws, add
                        // never runs, so a failed read saves nothing.
                        val r = repo.readDocument(doc, kind.guestType, kind.idType)
                        // The server's registry_id becomes the id when present, else a random
                        // UUID; a read returning UTO-L898902C3 saves under that id. The server's
                        // guest type wins over the chip's, and a missing name, number or tier
                        // becomes an empty string or 0.
                        val p = DocProfile(
                            id = r.registry_id ?: UUID.randomUUID().toString(),
                            docType = kind.label,
                            guestType = r.guest_type ?: kind.guestType,
                            idType = kind.idType,
                            displayName = r.values["full_name_latin"] ?: "",
                            docNumber = r.values["document_number"] ?: "",
                            trustTier = r.trust_tier ?: 0,
                            imagePath = doc.path,
                            values = r.values,
                            addedAt = System.currentTimeMillis(),
                        )
                        repo.profiles.add(p, doc, selfie.takeIf { hasSelfie })
                    }
                    // Runs after the IO work has returned, so the screen leaves only once the
                    // profile is stored.
                    done()
                } catch (e: Exception) {
                    // Any exception from the read or the save lands here. hasDoc stays true, so
                    // pressing again retries with the same photo.
                    error = "Could not read the document. Check the connection and try again."
                }
            }
        }) { Text("Read and save") }
        OutlinedButton(onClick = done) { Text("Cancel") }
    }
}

/**
 * Asks for the camera permission once if it is missing and shows the scanner only after it is
 * granted; a refusal calls onCancel.
 */
@Composable
private fun ScanScreen(onToken: (String) -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) granted = true else onCancel() }
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    if (granted) QrScanView(onToken, onCancel)
}

@Composable
private fun PassScreen(repo: PassRepo, profiles: List<DocProfile>, sendDirect: () -> Unit, back: () -> Unit) {
    // Draws nothing when no pass is loaded.
    val info = PassFlow.info ?: return
    val scope = rememberCoroutineScope()
    // There is one result line for the whole screen, so it shows the outcome of whichever card was
    // shared last.
    var result by remember { mutableStateOf<String?>(null) }
    ScreenColumn {
        // The property name is the title when the server gave one, else the brand.
        Text(info.property ?: info.brand, style = MaterialTheme.typography.titleLarge)
        Text(if (info.enabled) "Online check-in is on." else "Online check-in is off for this stay.")
        result?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        when {
            !info.enabled -> OutlinedButton(onClick = sendDirect) { Text("Send directly") }
            profiles.isEmpty() -> Text("Add a document first.")
            else -> profiles.forEach { p ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(p.displayName.ifBlank { p.docType }, style = MaterialTheme.typography.titleMedium)
                        Button(onClick = {
                            scope.launch {
                                result = try {
                                    // The token is non-null here because loadPass sets it before
                                    // the info this screen needs.
                                    val r = withContext(Dispatchers.IO) { repo.share(PassFlow.token!!, p) }
                                    // A missing status becomes empty, so ok with status received
                                    // reads "Shared with Uto Hotels. received". The response's
                                    // brand, when present, wins over the pass's.
                                    if (r.ok) "Shared with ${r.brand ?: info.brand}. ${r.status.orEmpty()}" else "Not accepted. ${r.status.orEmpty()}"
                                } catch (e: Exception) {
                                    "Could not share the document."
                                }
                            }
                        }) { Text("Share with ${info.brand}") }
                    }
                }
            }
        }
        OutlinedButton(onClick = back) { Text("Back") }
    }
}
