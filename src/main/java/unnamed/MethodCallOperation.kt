/*
 * Operation subclasses for handling calls. MethodCallOperation carries a method name, its argument
 * map and a ResultSink; it records whether success was reached, and it decodes and encodes UTF-8
 * strictly, throwing InvalidBytesException for malformed bytes. OrientationHelperImpl is built
 * from a HostContext and carries no call, so every call accessor throws
 * UnsupportedOperationException and isSuccess is false. HostContext.invokeBlock runs a
 * SuspendBlock with its receiver and continuation.
 */
package unnamed

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.coroutines.Continuation

/** Where an operation's outcome goes: a result, or an error with its details. */
interface ResultSink {
    fun success(result: Any?)

    fun error(details: Any?, message: String?)
}

/** A statement and its bound arguments, as a call carries them. */
class SqlCommand(@JvmField val sql: String?, @JvmField val arguments: List<*>?)

/** Thrown for bytes that are not valid UTF-8. */
class InvalidBytesException(message: String?) : IOException(message)

/**
 * A named call with its arguments, variant 6. The outcome is forwarded to the delegate, and
 * isSuccess() tells whether a result was delivered.
 */
class MethodCallOperation(
    @JvmField val method: String,
    @JvmField val arguments: Map<String, Any?>?,
    @JvmField val delegate: ResultSink,
) : Operation(6) {
    /**
     * Only success sets this flag, so isSuccess stays false for a call that ended in an error.
     */
    private var succeeded = false

    override fun getDelegate(): ResultSink = delegate

    override fun getMethod(): String = method

    /** Null when the call has no arguments or none under that key. */
    override fun getArgument(key: String): Any? = arguments?.get(key)

    override fun isSuccess(): Boolean = succeeded

    /**
     * The base class handles the result first; if that throws, the flag stays false.
     */
    override fun success(result: Any?) {
        super.success(result)
        succeeded = true
    }

    /**
     * Decodes size bytes from index. Malformed input is reported, not replaced, so corrupt text
     * is never passed on.
     */
    @Throws(InvalidBytesException::class)
    override fun decodeUtf8(bytes: ByteArray, index: Int, size: Int): String {
        // REPORT makes decode throw CharacterCodingException instead of inserting the replacement
        // character.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        try {
            // Only the bytes from index up to index + size are read; example: index 2 with size 3
            // decodes bytes 2, 3 and 4.
            return decoder.decode(ByteBuffer.wrap(bytes, index, size)).toString()
        } catch (e: CharacterCodingException) {
            // Callers see an IOException subtype, and the coding error's message is kept.
            throw InvalidBytesException(e.message)
        }
    }

    /**
     * Writes the text's UTF-8 bytes into out from offset and returns the index after the last
     * one. Text longer than length bytes throws ArrayIndexOutOfBoundsException.
     */
    override fun encodeUtf8(text: String, out: ByteArray, offset: Int, length: Int): Int {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The check runs before anything is copied, so out is left unchanged when it throws.
        if (bytes.size > length) {
            throw ArrayIndexOutOfBoundsException("Not enough space for " + bytes.size + " bytes at " + offset)
        }
        System.arraycopy(bytes, 0, out, offset, bytes.size)
        // Example: "é" is two UTF-8 bytes, so offset 3 gives back 5, the next free index.
        return offset + bytes.size
    }
}

/** What an orientation helper is made for. */
open class HostContext {
    companion object {
        /**
         * Invokes the block with the receiver and continuation. A null block throws
         * NullPointerException, which is what withUndispatchedContext relies on.
         */
        @JvmStatic
        fun invokeBlock(block: SuspendBlock?, receiver: Any?, continuation: Continuation<Any?>): Any? =
            block!!.invoke(receiver, continuation)
    }
}

/**
 * The variant 15 operation made for either orientation. It keeps no host and carries no call,
 * so every call-related member is unsupported.
 */
class OrientationHelperImpl(context: HostContext) : Operation(context) {
    /**
     * Each call accessor throws, so this operation must not be handed to code that reads its call.
     */
    override fun getDelegate(): ResultSink = throw UnsupportedOperationException()

    override fun getMethod(): String = throw UnsupportedOperationException()

    override fun getArgument(key: String): Any? = throw UnsupportedOperationException()

    /**
     * Answers false instead of throwing, so checking the outcome is still allowed.
     */
    override fun isSuccess(): Boolean = false

    override fun decodeUtf8(bytes: ByteArray, index: Int, size: Int): String = throw UnsupportedOperationException()

    override fun encodeUtf8(text: String, out: ByteArray, offset: Int, length: Int): Int =
        throw UnsupportedOperationException()
}
