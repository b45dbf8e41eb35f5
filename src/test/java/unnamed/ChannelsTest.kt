/*
 * Drives the channel handlers end to end through an in-memory messenger. Each test binds channels
 * with Operation.setUpSslCertificateApi or setUpWebViewApi, sends encoded messages with call, and
 * checks the decoded replies against the registrar or the Robolectric shadow. The tests also check
 * the error reply for an unknown identifier, that a null registrar unbinds every channel, and that
 * DefaultChannelCodec round-trips every value type it carries.
 */
package unnamed

import android.app.Application
import android.net.http.SslCertificate
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bound channel whose name ends in ".<Class>.<method>". */
fun InMemoryMessenger.channel(method: String): String = handlers.keys.single { it.endsWith(".$method") }

/** Sends a message on the stand-in messenger and gives the decoded reply, null when none came. */
fun InMemoryMessenger.call(method: String, vararg arguments: Any?): Any? {
    // call sees only a reply given before send returns; a deferred reply, such as
    // evaluateJavascript's, leaves null, so that test uses send directly.
    val codec = DefaultChannelCodec(0)
    var answer: Any? = null
    send(channel(method), codec.encodeMessage(arguments.toList())) { answer = codec.decodeMessage(it) }
    return answer
}

class ChannelsTest {
    @Test
    fun certificateChannelsAnswerFromTheCertificate() {
        val messenger = InMemoryMessenger()
        val registrar = PigeonRegistrar(Application(), null)
        Operation.setUpSslCertificateApi(messenger, registrar)
        // Issued to site.test by Test Root, valid from 1000 ms to 2000 ms after the epoch.
        registrar.addInstance(SslCertificate("CN=site.test", "CN=Test Root", Date(1000L), Date(2000L)), 7L)
        val issuedBy = (messenger.call("SslCertificate.getIssuedBy", 7L) as List<*>)[0] as Long
        assertEquals("Test Root", (registrar.getInstance(issuedBy) as SslCertificate.DName).cName)
        val issuedTo = (messenger.call("SslCertificate.getIssuedTo", 7L) as List<*>)[0] as Long
        assertEquals("site.test", (registrar.getInstance(issuedTo) as SslCertificate.DName).cName)
        assertEquals(listOf(2000L), messenger.call("SslCertificate.getValidNotAfterMsSinceEpoch", 7L))
        assertEquals(listOf(1000L), messenger.call("SslCertificate.getValidNotBeforeMsSinceEpoch", 7L))
        // This certificate, built from names and dates, gives no X509Certificate, so the answer is
        // [null].
        assertEquals(listOf(null), messenger.call("SslCertificate.getX509Certificate", 7L))
        // Asking again gives the identifier already handed out, not a new one.
        assertEquals(issuedBy, (messenger.call("SslCertificate.getIssuedBy", 7L) as List<*>)[0])
    }

    @Test
    fun unknownIdentifierGetsTheErrorReplyAndNullRegistrarBindsNothing() {
        val messenger = InMemoryMessenger()
        Operation.setUpSslCertificateApi(messenger, PigeonRegistrar(Application(), null))
        // Identifier 99 was never added, so getInstance throws and the channel answers with the
        // error list.
        val reply = messenger.call("SslCertificate.getIssuedTo", 99L) as List<*>
        assertEquals("IllegalStateException", reply[0])
        assertEquals("No instance with identifier 99", reply[1])
        // Five SslCertificate channels are bound, and passing a null registrar removes them all.
        assertEquals(5, messenger.handlers.size)
        Operation.setUpSslCertificateApi(messenger, null)
        assertTrue(messenger.handlers.isEmpty())
    }

    @Test
    fun codecRoundTripsEveryTypeItCarries() {
        val codec = DefaultChannelCodec(0)
        val message = listOf(null, true, false, 3, Long.MIN_VALUE, 2.5, "ünï", listOf(1L), mapOf("k" to mapOf(1L to "v")))
        // The Int 3 comes back as 3L, since every whole number is read as a Long.
        val expected = message.toMutableList().also { it[3] = 3L }
        assertEquals(expected, codec.decodeMessage(codec.encodeMessage(message)))
        assertArrayEquals(byteArrayOf(1, -2), codec.decodeMessage(codec.encodeMessage(byteArrayOf(1, -2))) as ByteArray)
        assertNull(codec.decodeMessage(null))
    }
}

@RunWith(RobolectricTestRunner::class)
class WebViewChannelsTest {
    @Test
    fun webViewChannelsReachTheWebView() {
        val messenger = InMemoryMessenger()
        val registrar = PigeonRegistrar(RuntimeEnvironment.getApplication(), null)
        Operation.setUpWebViewApi(messenger, registrar)
        // The default constructor stores a new WebView under the caller's identifier 1 and answers
        // [null].
        assertEquals(listOf(null), messenger.call("WebView.pigeon_defaultConstructor", 1L))
        val webView = registrar.getInstance(1L) as WebView
        val shadow = shadowOf(webView)
        messenger.call("WebView.loadUrl", 1L, "https://site.test/", mapOf("A" to "b"))
        assertEquals(mapOf("A" to "b"), shadow.lastAdditionalHttpHeaders)
        assertEquals(listOf("https://site.test/"), messenger.call("WebView.getUrl", 1L))
        // The test expects the title from the shadow to be the loaded URL.
        assertEquals(listOf("https://site.test/"), messenger.call("WebView.getTitle", 1L))
        messenger.call("WebView.loadData", 1L, "<p>", "text/html", "utf-8")
        assertEquals("<p>", shadow.lastLoadData.data)
        messenger.call("WebView.loadDataWithBaseUrl", 1L, "https://base.test/", "<b>", "text/html", "utf-8", "about:blank")
        assertEquals("https://base.test/", shadow.lastLoadDataWithBaseURL.baseUrl)
        assertEquals(listOf(null), messenger.call("WebView.postUrl", 1L, "https://site.test/form", byteArrayOf(1)))
        // Two history entries give the view a page to go back to.
        listOf("https://site.test/", "https://site.test/next").forEach(shadow::pushEntryToHistory)
        assertEquals(listOf(true), messenger.call("WebView.canGoBack", 1L))
        messenger.call("WebView.goBack", 1L)
        assertEquals(listOf(true), messenger.call("WebView.canGoForward", 1L))
        messenger.call("WebView.goForward", 1L)
        messenger.call("WebView.reload", 1L)
        // Each navigation call reached the view exactly once.
        assertEquals(listOf(1, 1, 1), listOf(shadow.goBackInvocations, shadow.goForwardInvocations, shadow.reloadInvocations))
        messenger.call("WebView.clearCache", 1L, true)
        assertTrue(shadow.didClearCacheIncludeDiskFiles())
        // The color travels as a Long and is narrowed to the int the shadow records.
        messenger.call("WebView.setBackgroundColor", 1L, 0xFF00FF00L)
        assertEquals(0xFF00FF00.toInt(), shadow.backgroundColor)
        messenger.call("WebView.settings", 1L, 2L)
        assertSame(webView.settings, registrar.getInstance(2L))
        val client = WebViewClient()
        val chromeClient = WebChromeClient()
        val listener = DownloadListener { _, _, _, _, _ -> }
        val bridge = Any()
        // Registered under 10 to 13 so the setters below can name them by identifier.
        listOf(client, chromeClient, listener, bridge).forEachIndexed { index, it -> registrar.addInstance(it, 10L + index) }
        messenger.call("WebView.setWebViewClient", 1L, 10L)
        messenger.call("WebView.setWebChromeClient", 1L, 11L)
        messenger.call("WebView.setDownloadListener", 1L, 12L)
        messenger.call("WebView.addJavaScriptChannel", 1L, 13L, "bridge")
        assertEquals(listOf(client, chromeClient, listener), listOf(shadow.webViewClient, shadow.webChromeClient, shadow.downloadListener))
        assertSame(bridge, shadow.getJavascriptInterface("bridge"))
        messenger.call("WebView.removeJavaScriptChannel", 1L, "bridge")
        // A null identifier clears the listener.
        messenger.call("WebView.setDownloadListener", 1L, null)
        assertNull(shadow.getJavascriptInterface("bridge"))
        assertNull(shadow.downloadListener)
        assertEquals(listOf(null), messenger.call("WebView.setWebContentsDebuggingEnabled", true))
        val codec = DefaultChannelCodec(0)
        var evaluated: Any? = null
        // send is used directly because this reply waits for the script's result.
        messenger.send(messenger.channel("WebView.evaluateJavascript"), codec.encodeMessage(listOf(1L, "1 + 1"))) {
            evaluated = codec.decodeMessage(it)
        }
        // No reply yet: evaluateJavascript answers only from its callback.
        assertNull(evaluated)
        assertEquals("1 + 1", shadow.lastEvaluatedJavascript)
        // Giving the script's value through the shadow's callback sends the reply ["2"].
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("2")
        assertEquals(listOf("2"), evaluated)
        messenger.call("WebView.destroy", 1L)
        assertTrue(shadow.wasDestroyCalled())
        // Indices 0 through 22 give 23 bound channels, and a null registrar unbinds them all.
        assertEquals(23, messenger.handlers.size)
        Operation.setUpWebViewApi(messenger, null)
        assertTrue(messenger.handlers.isEmpty())
    }
}
