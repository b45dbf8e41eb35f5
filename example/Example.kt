/*
 * Binds the SslCertificate channels on an in-memory messenger, registers one certificate under
 * identifier 1, then sends that identifier on two of the channels and prints each decoded reply.
 */
package unnamed

import android.app.Application
import android.net.http.SslCertificate
import java.util.Date

/**
 * Does the host's part for the certificate channels: binds them on the stand-in messenger, adds a
 * certificate under identifier 1 and asks two of its channels about it.
 */
fun main() {
    val messenger = InMemoryMessenger()
    val registrar = PigeonRegistrar(Application(), null)
    Operation.setUpSslCertificateApi(messenger, registrar)
    // The certificate is valid from the epoch to 86,400,000 ms, one day later, so the validity
    // channel answers [86400000].
    val certificate = SslCertificate("CN=example.test", "CN=Example Root", Date(0L), Date(86_400_000L))
    registrar.addInstance(certificate, 1L)
    val codec = DefaultChannelCodec(0)
    for (method in listOf("getIssuedBy", "getValidNotAfterMsSinceEpoch")) {
        // single throws unless exactly one bound channel ends with that suffix.
        val channel = messenger.handlers.keys.single { it.endsWith(".SslCertificate.$method") }
        messenger.send(channel, codec.encodeMessage(listOf(1L))) { reply ->
            println(method + " -> " + codec.decodeMessage(reply))
        }
    }
}
