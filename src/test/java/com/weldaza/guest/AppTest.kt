/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through
 * ActivityScenario, waits for text in the Compose tree and answers the app's network calls from a
 * MockWebServer queue. Saved profiles are written straight through a fresh PassRepo before launch,
 * so the app finds them at start. Camera, share and email steps are checked through the intents
 * Robolectric records on the activity's shadow, and the camera's are also answered by hand.
 */
package com.weldaza.guest

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.weldaza.guest.data.DocProfile
import com.weldaza.guest.data.PassRepo
import com.weldaza.guest.ui.tokenFromUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Empty because the activity is started by ActivityScenario in launch, not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Responses are served in the order they were enqueued, one per request, so each test queues
     * them in the order the app will call.
     */
    private val server = MockWebServer()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: Activity
    /**
     * Every launched scenario is kept so tearDown can close them all; one test launches twice.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun setUp() {
        // The host's part: the device keystore, and ML Kit's start-up that its content provider does on a device.
        AndroidKeyStoreStandIn.install()
        MlKitContext.initializeIfNeeded(app)
        // Points the app's pass requests at the mock server; the request paths asserted below,
        // such as /api/v1/pass/info, show them arriving there.
        System.setProperty("weldaza.pass.url", server.url("/api/v1/pass/").toString())
        // FileProvider caches the roots of the first test's data folder; Robolectric gives each test its own.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
    }

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        server.shutdown()
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        // onActivity keeps the activity for shadowOf; a second launch replaces it, so shadow
        // checks look at the newest one.
        scenarios += ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    /**
     * Waits up to 5000 ms and fails the test if no node's text contains the string. Substring
     * matching lets a test name only the start of a longer message, as with Could not read the
     * document.
     */
    private fun show(text: String) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Writes a passport profile with id UTO-L898902C3, a three-byte image and no selfie.
     */
    private fun save(name: String) = PassRepo(app).profiles.add(
        DocProfile("UTO-L898902C3", "Passport", "visitor", "passport", name, "L898902C3", 2, "",
            values = mapOf("full_name_latin" to name)),
        File(app.cacheDir, "doc.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }, null,
    )

    // Plays the camera app: writes a photo to the file behind the requested output and answers RESULT_OK.
    private fun photograph() {
        compose.onNodeWithText("Take photo").performClick()
        // Robolectric starts no camera; the TakePicture request is only recorded, and it is read
        // back here.
        val started = shadowOf(activity).nextStartedActivityForResult
        val out = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Assumes the URI's last segment is the file name directly under the cache folder, so the
        // bytes land in the file the app will read.
        File(app.cacheDir, out.lastPathSegment!!).writeBytes(byteArrayOf(-1, -40, -1, -39))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }

    @Test fun startListsSavedDocumentsAndRemovesOne() {
        save("ANNA MARIA ERIKSSON")
        launch()
        show("ANNA MARIA ERIKSSON"); show("L898902C3")
        compose.onNodeWithText("Remove").performClick()
        show("No saved documents yet.")
        // A fresh repo confirms that the removal was stored, not only dropped from the screen.
        assertTrue(PassRepo(app).profiles.list().isEmpty())
    }

    @Test fun addDocumentReadsAndSavesIt() {
        // This is the only queued response, for the read call.
        server.enqueue(MockResponse().setBody(
            """{"registry_id":"UTO-L898902C3","guest_type":"visitor","trust_tier":2,
               "values":{"full_name_latin":"ANNA MARIA ERIKSSON","document_number":"L898902C3"}}"""))
        launch()
        compose.onNodeWithText("Add document").performClick()
        compose.onNodeWithText("Read and save").assertIsNotEnabled()
        photograph()
        compose.onNodeWithText("Read and save").performClick()
        show("ANNA MARIA ERIKSSON"); show("L898902C3")
        // Found under the server's registry_id, with docType Passport from the first chip, which
        // is the default kind.
        val saved = PassRepo(app).profiles.get("UTO-L898902C3")!!
        assertEquals(listOf("Passport", "visitor", "passport"), listOf(saved.docType, saved.guestType, saved.idType))
        // The saved image holds the four bytes that photograph wrote, so the kept file is the one
        // the camera filled.
        assertTrue(File(saved.imagePath).readBytes().contentEquals(byteArrayOf(-1, -40, -1, -39)))
    }

    @Test fun failedReadShowsMessageAndSavesNothing() {
        // The read call gets a 500.
        server.enqueue(MockResponse().setResponseCode(500))
        launch()
        compose.onNodeWithText("Add document").performClick()
        photograph()
        compose.onNodeWithText("Read and save").performClick()
        show("Could not read the document.")
        assertTrue(PassRepo(app).profiles.list().isEmpty())
    }

    @Test fun linkLoadsThePassAndSharesADocument() {
        save("ANNA MARIA ERIKSSON")
        // Two responses are queued in call order: pass info for the link, then the answer to the
        // share.
        server.enqueue(MockResponse().setBody("""{"property":"Hotel Uto","brand":"Uto Hotels","enabled":true,"stay_id":7}"""))
        server.enqueue(MockResponse().setBody("""{"ok":true,"guest_id":1,"stay_id":7,"status":"received"}"""))
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://checkinbuddy.example/a/aa.bb.cc"), app, MainActivity::class.java))
        show("Hotel Uto")
        // The token is taken from the link's last path segment and sent as a query parameter.
        assertEquals("/api/v1/pass/info?token=aa.bb.cc", server.takeRequest().path)
        compose.onNodeWithText("Share with Uto Hotels").performClick()
        show("Shared with Uto Hotels. received")
        // The share request carries the token in its body.
        assertTrue(server.takeRequest().body.readUtf8().contains("aa.bb.cc"))
    }

    @Test fun passThatIsOffOrRefusesSaysSo() {
        save("ANNA MARIA ERIKSSON")
        server.enqueue(MockResponse().setResponseCode(404))
        // Only the 404 is queued for this first launch; the next responses are queued afterwards,
        // so this launch cannot consume them.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://checkinbuddy.example/a/no.such.token"), app, MainActivity::class.java))
        show("Could not load the hotel's pass.")

        // The info has no brand, and the test expects the button to read Share with this hotel.
        server.enqueue(MockResponse().setBody("""{"property":"Hotel Uto","enabled":true}"""))
        server.enqueue(MockResponse().setBody("""{"ok":false,"status":"stay closed"}"""))
        // This second scenario opens over the first; tearDown closes both.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://checkinbuddy.example/a/aa.bb.cc"), app, MainActivity::class.java))
        show("Share with this hotel")
        compose.onNodeWithText("Share with this hotel").performClick()
        show("Not accepted. stay closed")
    }

    @Test fun scanScreenOpensAndCancels() {
        // Granted before launch, so ScanScreen shows the scanner without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        compose.onNodeWithText("Scan hotel QR").performClick()
        // The test expects these two texts from the scanner view; stopping returns to the home
        // list.
        show("Scan the hotel QR")
        compose.onNodeWithText("Stop scanning").performClick()
        show("Saved documents")
    }

    @Test fun tokenFromUrlRules() {
        // Expected: a trailing slash, query and fragment are dropped and surrounding spaces
        // trimmed, while a two-part token, an inner space or null input gives null.
        assertEquals("aa.bb.cc", tokenFromUrl("https://checkinbuddy.example/a/aa.bb.cc/?q=1#top"))
        assertEquals("aa.bb.cc", tokenFromUrl(" aa.bb.cc "))
        assertNull(tokenFromUrl("https://checkinbuddy.example/a/aa.bb"))
        assertNull(tokenFromUrl("aa.b b.cc"))
        assertNull(tokenFromUrl(null))
    }

    @Test fun whatsappSendsMessageAndPhoto() {
        save("ANNA MARIA ERIKSSON")
        launch()
        compose.onNodeWithText("Send directly").performClick()
        compose.onNodeWithText("WhatsApp").performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Guest name: ANNA MARIA ERIKSSON"))
        // The photo is shared from the profiles folder, under the profile's id, through the app's
        // FileProvider, with read permission granted to the receiver.
        assertEquals("content://com.weldaza.guest.fileprovider/profiles/UTO-L898902C3.jpg",
            sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun emailGoesToTheTypedAddressWithGuestForABlankName() {
        // With a blank name, the subject falls back to guest.
        save("")
        launch()
        compose.onNodeWithText("Send directly").performClick()
        compose.onNodeWithText("Hotel email").performTextInput("desk@hotel.example")
        compose.onNodeWithText("Email").performClick()
        // The email intent arrives wrapped in EXTRA_INTENT of the started intent, as a chooser
        // does.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("desk@hotel.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Pre-arrival check-in — guest", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test fun noAppToShareWithShowsTheSnackbar() {
        save("ANNA MARIA ERIKSSON")
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed activity handles, so the share attempt fails.
        shadowOf(app).checkActivities(true)
        launch()
        compose.onNodeWithText("Send directly").performClick()
        compose.onNodeWithText("WhatsApp").performClick()
        show("No app to share with was found.")
    }
}
