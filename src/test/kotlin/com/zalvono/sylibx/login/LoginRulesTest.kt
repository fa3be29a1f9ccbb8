/*
 * Exercises three login helpers under Robolectric with the application context. The first test
 * covers the URLs SynoLoginUtil derives from a typed address. The second covers the race
 * QueryAllUtil runs over candidate URLs, against a running NasServer and ports where nothing
 * listens. The third covers how CodeAuthHelper reads an account from a dot-separated code. Each
 * test builds its own inputs, so no state is shared between tests apart from the context. Only the
 * probe test starts a server, and it always stops it in a finally block, even when an assertion
 * fails.
 */
package com.zalvono.sylibx.login

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.nas.NasServer
import com.zalvono.sylibx.login.codeauth.CodeAuthConfig
import com.zalvono.sylibx.login.codeauth.CodeAuthHelper
import com.zalvono.sylibx.login.util.QueryAllUtil
import com.zalvono.sylibx.login.util.SynoLoginUtil
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the login jobs rest on: candidate addresses, the probe race, the web-login code. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    /**
     * The helpers under test take this context as their first argument.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun typedAddressGivesTheDsmAndTheStandardPortUnlessAPortIsGiven() {
        // A bare host with the flag true yields two HTTPS URLs, port 5001 first and 443 second;
        // with the flag false and an explicit port 8080, only that port is kept, over http.
        assertEquals(listOf("https://nas.local:5001/", "https://nas.local:443/"),
            SynoLoginUtil.getPossibleUrlList(context, "nas.local", true).map(URL::toString))
        assertEquals(listOf("http://nas.local:8080/"), SynoLoginUtil.getPossibleUrlList(context, "nas.local:8080", false).map(URL::toString))
        assertEquals(listOf("http://nas.local:5000/dsm/", "http://nas.local:80/dsm/"),
            SynoLoginUtil.getPossibleUrlList(context, "http://nas.local/dsm", true).map(URL::toString))
    }

    @Test
    fun probeTakesTheServerThatAnswersAndRanksHttpsErrorsFirst() {
        AndroidKeyStoreStandIn.install()
        val nas = NasServer().start()
        // Binding port 0 and closing the socket at once gives a free port number with nothing
        // listening, so connections to it are refused.
        val closed = ServerSocket(0).use { it.localPort }
        val closedHttps = ServerSocket(0).use { it.localPort }
        try {
            val found = runBlocking {
                // The closed port comes first in the list and the server second, yet the call must
                // resolve to the server, so a failing candidate does not end the probe.
                QueryAllUtil.testPortAndQueryAll(context, nas.address, listOf(URL("http://127.0.0.1:$closed/"), URL("http://${nas.address}/")))
            }
            // found.first carries both the chosen base URL and the API table the server returned,
            // which is checked here for SYNO.API.Auth.
            assertEquals(nas.port, found.first.baseUrl.port)
            assertTrue(found.first.containApi("SYNO.API.Auth"))
            val error = assertThrows(Exception::class.java) {
                runBlocking {
                    // With both candidates closed the call throws, and its message names the HTTPS
                    // port even though the http URL is listed first.
                    QueryAllUtil.testPortAndQueryAll(context, "127.0.0.1", listOf(URL("http://127.0.0.1:$closed/"), URL("https://127.0.0.1:$closedHttps/")))
                }
            }
            assertTrue(error.toString(), error.message!!.contains("$closedHttps"))
        } finally {
            nas.stop()
        }
    }

    @Test
    fun accountIsTheSubOfTheCodesMiddleSegment() {
        val url = "http://127.0.0.1:5000/".toHttpUrl()
        // The config values are arbitrary local ones; this test only calls parseAccountFromCode.
        val helper = CodeAuthHelper(context, CodeAuthConfig("127.0.0.1:5000", url, url, "app", "app://login", "app", "", null, false))
        // The middle segment is the JSON {"sub":"alice"} in URL-safe Base64 with no padding and no
        // line breaks, the way JWT payloads are written.
        val payload = Base64.encodeToString("{\"sub\":\"alice\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals("alice", helper.parseAccountFromCode("h.$payload.s"))
        // A code with only two segments, or with a middle segment that is not Base64, gives null
        // rather than an exception.
        assertNull(helper.parseAccountFromCode("h.$payload"))
        assertNull(helper.parseAccountFromCode("h.%%%.s"))
    }
}
