/*
 * Checks PassRepo's requests against a MockWebServer: which multipart parts each call sends and in
 * what order, and that an empty JSON answer parses to each response type's defaults. It also
 * checks that a missing document file fails with IOException before anything is sent.
 */
package com.weldaza.guest

import androidx.test.core.app.ApplicationProvider
import com.weldaza.guest.data.DocProfile
import com.weldaza.guest.data.PassCheckinResp
import com.weldaza.guest.data.PassInfoResp
import com.weldaza.guest.data.PassReadResp
import com.weldaza.guest.data.PassRepo
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PassRepoTest {
    private val server = MockWebServer()
    private lateinit var repo: PassRepo
    private val dir = ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir
    private val doc = File(dir, "doc.jpg").apply { writeText("DOC") }
    private val selfie = File(dir, "selfie.jpg").apply { writeText("SELFIE") }

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("weldaza.pass.url", server.url("/api/v1/pass/").toString())
        repo = PassRepo(ApplicationProvider.getApplicationContext())
        // Four empty answers, one for each request the first test makes: the read, two shares and
        // the info.
        repeat(4) { server.enqueue(MockResponse().setBody("{}")) }
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Positional arguments, ending in the document path and the given selfie path.
     */
    private fun profile(selfiePath: String?) =
        DocProfile("id1", "Passport", "visitor", "passport", "A", "N1", 2, doc.path, selfiePath)

    /**
     * Collects multipart part names in body order from their name attributes; only lowercase
     * letters and underscores match.
     */
    private fun partNames(body: String) = Regex("""name="([a-z_]+)"""").findAll(body).map { it.groupValues[1] }.toList()

    @Test fun requestsCarryTheirPartsAndEmptyBodiesParseToDefaults() = runBlocking {
        assertEquals(PassReadResp(), repo.readDocument(doc, "visitor", "passport"))
        val read = server.takeRequest()
        assertEquals("/api/v1/pass/read", read.path)
        val readBody = read.body.readUtf8()
        assertEquals(listOf("document", "guest_type", "id_type"), partNames(readBody))
        assertTrue(readBody.contains("DOC") && readBody.contains("visitor") && readBody.contains("passport"))

        assertEquals(PassCheckinResp(), repo.share("aa.bb.cc", profile(selfie.path)))
        // With a selfie path, a selfie part comes last, after the token and the document parts.
        assertEquals(listOf("token", "document", "guest_type", "id_type", "selfie"), partNames(server.takeRequest().body.readUtf8()))
        repo.share("aa.bb.cc", profile(null))
        assertFalse(partNames(server.takeRequest().body.readUtf8()).contains("selfie"))

        assertEquals(PassInfoResp(), repo.fetchInfo("aa.bb.cc"))
        assertEquals("/api/v1/pass/info?token=aa.bb.cc", server.takeRequest().path)
    }

    @Test fun missingDocumentThrowsBeforeAnyRequest() {
        assertThrows(java.io.IOException::class.java) { runBlocking { repo.readDocument(File(dir, "none.jpg"), "visitor", "passport") } }
        // No request reached the server.
        assertEquals(0, server.requestCount)
    }
}
