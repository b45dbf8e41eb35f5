/*
 * Turns decoded channel messages into calls on Android objects. Each handler is bound to one
 * channel with an index that picks the method, reads the object's identifier from the first
 * argument, looks the object up in the PigeonRegistrar and answers with a one-element list.
 * Objects handed back to the caller, such as distinguished names and web settings, are registered
 * so later messages can name them. A failed cast or lookup throws into PigeonChannel, which sends
 * the error reply.
 */
package unnamed

import android.net.http.SslCertificate
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Answers one SslCertificate channel. The message is `[certificate]`; index, in channel order,
 * picks issuedBy, issuedTo, the two validity dates (ms since the epoch) or the X509 certificate.
 * Objects in the reply travel as identifiers.
 */
class SslCertificateHandler(private val registrar: PigeonRegistrar, private val index: Int) : (Any?, (Any?) -> Unit) -> Unit {
    override fun invoke(message: Any?, reply: (Any?) -> Unit) {
        val arguments = message as List<*>
        // An identifier that was never registered throws IllegalStateException here, and the
        // channel turns it into an error reply, as for identifier 99 in the tests.
        val certificate = registrar.getInstance(arguments[0] as Long) as SslCertificate
        val result: Any? = when (index) {
            // The first call registers the DName under a new identifier, 65536 on a fresh
            // registrar; a later call that passes the same object gets that identifier again.
            0 -> registrar.getIdentifier(certificate.issuedBy)
            1 -> registrar.getIdentifier(certificate.issuedTo)
            // A certificate without that date answers [null]; a date of Date(2000L) answers
            // [2000].
            2 -> certificate.validNotAfterDate?.time
            3 -> certificate.validNotBeforeDate?.time
            else -> certificate.x509Certificate?.let { registrar.getIdentifier(it) }
        }
        reply(listOf(result))
    }
}

/**
 * Answers one WebView channel, index as Operation.setUpWebViewApi gives it. The message is the
 * web view's identifier followed by the method's arguments; listeners, clients and JavaScript
 * channels are named by identifier, and null clears them (a plain WebViewClient for the client).
 */
class WebViewHandler(private val registrar: PigeonRegistrar, private val index: Int) : (Any?, (Any?) -> Unit) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(message: Any?, reply: (Any?) -> Unit) {
        val arguments = message as List<*>
        // Construction is handled first because there is no web view to look up yet; the caller
        // picks the identifier the new WebView is stored under.
        if (index == 0) {
            registrar.addInstance(WebView(registrar.context), arguments[0] as Long)
            reply(listOf(null))
            return
        }
        // The debugging switch is static, so the only argument is the flag, not a web view
        // identifier.
        if (index == 19) {
            WebView.setWebContentsDebuggingEnabled(arguments[0] as Boolean)
            reply(listOf(null))
            return
        }
        val webView = registrar.getInstance(arguments[0] as Long) as WebView
        // Stays null for methods that return nothing, so those reply [null].
        var result: Any? = null
        when (index) {
            1 -> webView.setDownloadListener(instanceOrNull(arguments[1]) as DownloadListener?)
            // Registers the view's settings under the identifier the caller chose, so later
            // messages can reach them.
            2 -> registrar.addInstance(webView.settings, arguments[1] as Long)
            3 -> webView.webChromeClient = instanceOrNull(arguments[1]) as WebChromeClient?
            4 -> webView.setBackgroundColor((arguments[1] as Long).toInt())
            5 -> webView.destroy()
            6 -> webView.loadData(arguments[1] as String, arguments[2] as String?, arguments[3] as String?)
            7 -> webView.loadDataWithBaseURL(
                arguments[1] as String?,
                arguments[2] as String,
                arguments[3] as String?,
                arguments[4] as String?,
                arguments[5] as String?,
            )
            8 -> webView.loadUrl(arguments[1] as String, arguments[2] as Map<String, String>)
            9 -> webView.postUrl(arguments[1] as String, arguments[2] as ByteArray)
            10 -> result = webView.url
            11 -> webView.goForward()
            12 -> result = webView.canGoBack()
            13 -> result = webView.canGoForward()
            14 -> webView.goBack()
            15 -> webView.reload()
            16 -> webView.clearCache(arguments[1] as Boolean)
            17 -> {
                // Answered when the page gives the script's result, not now.
                webView.evaluateJavascript(arguments[1] as String) { value -> reply(listOf(value)) }
                // Returning here keeps the shared reply below from answering a second time.
                return
            }
            18 -> result = webView.title
            // Null installs a new plain WebViewClient instead of clearing the client.
            20 -> webView.webViewClient = instanceOrNull(arguments[1]) as WebViewClient? ?: WebViewClient()
            // The registered object is exposed to the page's JavaScript under the given name.
            21 -> webView.addJavascriptInterface(registrar.getInstance(arguments[1] as Long), arguments[2] as String)
            22 -> webView.removeJavascriptInterface(arguments[1] as String)
        }
        reply(listOf(result))
    }

    /**
     * Null stays null so a listener or client can be cleared; any other value must be a registered
     * identifier.
     */
    private fun instanceOrNull(identifier: Any?): Any? = if (identifier == null) null else registrar.getInstance(identifier as Long)
}
