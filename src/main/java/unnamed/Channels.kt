/*
 * Carries messages between the host engine and the handlers. A PigeonChannel decodes each
 * message's bytes with a ChannelCodec, passes the value and a reply callback to its handler, and
 * encodes whatever the handler answers, turning a thrown exception into an error list.
 * DefaultChannelCodec writes tagged big-endian values through DataOutputStream and reads them back
 * from a ByteBuffer. PigeonRegistrar is the state the handlers share: a two-way map between
 * identifiers and objects, giving new identifiers from 65536 upward to objects the host makes.
 */
package unnamed

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.IdentityHashMap

/**
 * The host engine's side of the channels: a handler is bound under a channel name and gets
 * each message's bytes with a callback for the answer's bytes. A null handler unbinds.
 */
interface MessengerHost {
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?)
}

/** Turns a message into bytes and back. */
interface ChannelCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(bytes: ByteBuffer?): Any?
}

/**
 * Supplies the codec that a registrar carries in place of the default one.
 */
interface CodecProvider {
    fun getCodec(): ChannelCodec
}

/**
 * The codec every channel shares when the registrar has none: each value is a type tag followed
 * by its content. Whole numbers are read back as Long.
 */
class DefaultChannelCodec(@JvmField val variant: Int) : ChannelCodec {
    /**
     * Never returns null; even a null message becomes the single NULL tag byte.
     */
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val bytes = ByteArrayOutputStream()
        writeValue(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    /**
     * Null bytes decode to null without reading a tag.
     */
    override fun decodeMessage(bytes: ByteBuffer?): Any? = if (bytes == null) null else readValue(bytes)

    private fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            // Booleans are matched before the number cases, so true and false each cost only their
            // tag byte.
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Byte, is Short, is Int, is Long -> {
                out.writeByte(LONG)
                out.writeLong((value as Number).toLong())
            }
            is Double -> {
                out.writeByte(DOUBLE)
                out.writeDouble(value)
            }
            is String -> {
                out.writeByte(STRING)
                // Strings are length-prefixed with the UTF-8 byte count, not the character count.
                writeBytes(out, value.toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                out.writeByte(BYTES)
                writeBytes(out, value)
            }
            is List<*> -> {
                out.writeByte(LIST)
                // The element count goes first so the reader knows how many values to read back.
                out.writeInt(value.size)
                value.forEach { writeValue(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(MAP)
                out.writeInt(value.size)
                value.forEach { (key, item) ->
                    writeValue(out, key)
                    writeValue(out, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: " + value.javaClass.name)
        }
    }

    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    /**
     * Reads a 4-byte length, then exactly that many bytes.
     */
    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(buffer.getInt()).also { buffer.get(it) }

    private fun readValue(buffer: ByteBuffer): Any? {
        return when (val tag = buffer.get().toInt()) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            LONG -> buffer.getLong()
            DOUBLE -> buffer.getDouble()
            STRING -> String(readBytes(buffer), Charsets.UTF_8)
            BYTES -> readBytes(buffer)
            // Elements are read in order, each with its own tag, so lists may nest.
            LIST -> List(buffer.getInt()) { readValue(buffer) }
            MAP -> {
                val map = LinkedHashMap<Any?, Any?>()
                // The key is read before the value, matching the order they were written in; the
                // LinkedHashMap keeps the entries in their written order.
                repeat(buffer.getInt()) { map[readValue(buffer)] = readValue(buffer) }
                map
            }
            else -> throw IllegalArgumentException("Unknown type tag: " + tag)
        }
    }

    /**
     * Tag values are part of the wire format; both sides must agree on them.
     */
    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val LONG = 3
        const val DOUBLE = 4
        const val STRING = 5
        const val BYTES = 6
        const val LIST = 7
        const val MAP = 8
    }
}

/**
 * One named channel on the messenger. The bound handler gets the decoded message and a reply
 * callback; a handler that throws is answered with `[error class name, message, details]`.
 */
class PigeonChannel(
    private val messenger: MessengerHost,
    private val name: String,
    private val codec: ChannelCodec,
    taskQueue: Any?,
) {
    fun setHandler(handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        // The engine sees only bytes; decoding and encoding happen inside this wrapper, so
        // handlers work with plain values.
        messenger.setMessageHandler(name) { bytes, reply ->
            val answer: (Any?) -> Unit = { reply(codec.encodeMessage(it)) }
            try {
                // Decoding sits inside the try, so a malformed message or a failed cast in the
                // handler also gets the error reply.
                handler(codec.decodeMessage(bytes), answer)
            } catch (e: Throwable) {
                // Example: an unknown identifier answers ["IllegalStateException", "No instance
                // with identifier 99", null].
                answer(listOf(e.javaClass.simpleName, e.message, e.cause?.toString()))
            }
        }
    }
}

/**
 * The Android context for new views and the registry by which messages name objects: the
 * caller's objects under its identifiers, and host-made ones under identifiers made here.
 */
class PigeonRegistrar(@JvmField val context: Context, @JvmField val codecProvider: CodecProvider?) {
    /**
     * Identifier to object; the caller chooses identifiers below 65536 or any it likes through
     * addInstance.
     */
    private val instances = HashMap<Long, Any>()
    /**
     * Keyed by identity, so two equal but distinct objects get separate identifiers.
     */
    private val identifiers = IdentityHashMap<Any, Long>()
    /**
     * Host-made identifiers start here and only ever go up.
     */
    private var nextIdentifier = 65536L

    fun addInstance(instance: Any, identifier: Long) {
        instances[identifier] = instance
        identifiers[instance] = identifier
    }

    /** The object's identifier, a new one the first time it is passed to the caller. */
    fun getIdentifier(instance: Any): Long {
        // An object already known keeps its identifier, so repeated answers for the same object
        // agree.
        identifiers[instance]?.let { return it }
        // Skips identifiers already taken; example: if the caller added 65536, the next new object
        // gets 65537. The counter is not advanced after use, but the next call skips the taken
        // value here.
        while (instances.containsKey(nextIdentifier)) {
            nextIdentifier++
        }
        addInstance(instance, nextIdentifier)
        return nextIdentifier
    }

    /** The object under the identifier; an unknown one throws, so the caller gets an error reply. */
    fun getInstance(identifier: Long): Any =
        instances[identifier] ?: throw IllegalStateException("No instance with identifier $identifier")
}
