// Stand-in for the host engine's binary messenger, which cannot be had outside the engine: it
// keeps handlers by channel name in memory and lets the caller's side send to them.
package unnamed

import java.nio.ByteBuffer

class InMemoryMessenger : MessengerHost {
    /** The bound handlers by channel name. */
    @JvmField
    val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()

    override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    /** Sends the bytes to the channel's handler; with none bound, the reply is null at once. */
    fun send(channel: String, bytes: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        val handler = handlers[channel]
        if (handler == null) {
            reply(null)
        } else {
            handler(bytes, reply)
        }
    }
}
