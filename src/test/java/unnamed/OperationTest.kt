/*
 * Tests the Operation helpers and MethodCallOperation. MethodCallOperation reads an argument map,
 * forwards success and error to a ResultSink and encodes or decodes UTF-8 within array ranges.
 * Operation covers failure wrapping, stack-trace trimming, copying a collection to an array even
 * when its size() is wrong, little-endian stream I/O and deflate/inflate with size checks. Each
 * test builds its own inputs, and only inflateFile touches the disk, through a temporary file it
 * always deletes.
 */
package unnamed

import android.content.pm.ActivityInfo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OperationTest {
    /**
     * Success results and error pairs go into one list in call order, so a test checks both what
     * arrived and in which order.
     */
    private class RecordingSink : ResultSink {
        val calls = ArrayList<Any?>()

        override fun success(result: Any?) {
            calls.add(result)
        }

        override fun error(details: Any?, message: String?) {
            calls.add(listOf(details, message))
        }
    }

    private fun call(arguments: Map<String, Any?>?, sink: ResultSink = RecordingSink()) =
        MethodCallOperation("execute", arguments, sink)

    @Test
    fun methodCallReadsItsArgumentsAndForwardsItsOutcome() {
        val sink = RecordingSink()
        val operation = call(mapOf("sql" to "SELECT ?", "arguments" to listOf(1), "noResult" to true), sink)
        // Only a Boolean under "noResult" counts; here it is true.
        assertTrue(operation.isNoResult())
        assertEquals("SELECT ?", operation.toSqlCommand().sql)
        assertEquals(listOf(1), operation.toSqlCommand().arguments)
        // toString joins the method, the sql and the arguments with spaces, giving null when no
        // arguments were passed.
        assertEquals("execute SELECT 1 null", call(mapOf("sql" to "SELECT 1")).toString())
        operation.error("details", "message")
        // isSuccess follows the latest outcome: false after error, true after a later success.
        assertFalse(operation.isSuccess())
        operation.success(42)
        assertTrue(operation.isSuccess())
        assertEquals(listOf(listOf("details", "message"), 42), sink.calls)
        val out = ByteArray(16)
        // Trace: G, r, e and the space take 1 byte each, ü and ß take 2 each and € takes 3, which
        // is 11 bytes. Written from offset 2, the returned end index is 13, within the limit of
        // 14.
        val end = operation.encodeUtf8("Grüße €", out, 2, 14)
        assertEquals(2 + 11, end)
        // decodeUtf8 takes an offset and a length, so the length is end minus the start offset,
        // 11.
        assertEquals("Grüße €", operation.decodeUtf8(out, 2, end - 2))
    }

    @Test
    fun methodCallRejectsBadArgumentsAndBytes() {
        // The string "true" is not a Boolean, so noResult is false, as it is when there are no
        // arguments at all.
        assertFalse(call(mapOf("noResult" to "true")).isNoResult())
        assertFalse(call(null).isNoResult())
        assertThrows(ClassCastException::class.java) { call(mapOf("sql" to 1)).toSqlCommand() }
        // 0xC3 starts a two-byte sequence, but the range ends before its continuation byte.
        assertThrows(InvalidBytesException::class.java) { call(null).decodeUtf8(byteArrayOf(0x41, 0xC3.toByte()), 0, 2) }
        // € needs 3 bytes but the limit is 2, and the encoder throws instead of truncating.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { call(null).encodeUtf8("€", ByteArray(8), 0, 2) }
    }

    @Test
    fun orientationHelperIsMadeOnlyForLandscapeAndPortrait() {
        for (orientation in listOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
            val helper = Operation.createForOrientation(HostContext(), orientation)!!
            // Landscape and portrait give helpers with the same variant. success is unsupported on
            // them, and they never report success.
            assertEquals(15, helper.variant)
            assertFalse(helper.isSuccess())
            assertThrows(UnsupportedOperationException::class.java) { helper.success(null) }
        }
        val error = assertThrows(IllegalArgumentException::class.java) {
            Operation.createForOrientation(HostContext(), ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
        assertEquals("invalid orientation", error.message)
    }

    @Test
    fun failureValuesAreRethrownOnlyFromFailureResult() {
        val error = IllegalStateException("boom")
        // Neither a bare WrappedFailure nor null makes throwOnFailure throw; only a value returned
        // by wrapFailure does.
        Operation.throwOnFailure(WrappedFailure(error))
        Operation.throwOnFailure(null)
        val wrapped = Operation.wrapFailure(WrappedFailure(error))
        assertSame(error, assertThrows(IllegalStateException::class.java) { Operation.throwOnFailure(wrapped) })
        // wrapFailure returns a value that is not a WrappedFailure unchanged.
        assertEquals("value", Operation.wrapFailure("value"))
    }

    @Test
    fun uninitializedPropertyErrorStartsAtTheCaller() {
        val error = assertThrows(UninitializedPropertyAccessException::class.java) { Operation.throwUninitialized("name") }
        assertEquals("lateinit property name has not been initialized", error.message)
        // The thrown error carries no Operation frames, so its trace starts at the caller.
        assertTrue(error.stackTrace.none { it.className == Operation::class.java.name })
        val untouched = RuntimeException()
        val length = untouched.stackTrace.size
        // A class name that is not in the trace leaves the stack trace as it was.
        Operation.sanitizeStackTrace(untouched, "no.such.Class")
        assertEquals(length, untouched.stackTrace.size)
    }

    /** A collection whose size() reports `reported` while it iterates over `elements`. */
    private class MisreportingCollection(val reported: Int, val elements: List<Any?>) : AbstractCollection<Any?>() {
        override val size: Int get() = reported
        override fun iterator(): Iterator<Any?> = elements.iterator()
    }

    @Test
    fun collectionToArrayCopiesEvenWhenTheSizeIsWrong() {
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), Operation.collectionToArray(listOf(1, 2, 3)))
        // size() claims 3 but only 1 element is iterated, so the array is trimmed to 1.
        assertArrayEquals(arrayOf<Any?>(1), Operation.collectionToArray(MisreportingCollection(3, listOf(1))))
        // size() claims 2 but 4 elements are iterated, so the array grows to hold all 4.
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4), Operation.collectionToArray(MisreportingCollection(2, listOf(1, 2, 3, 4))))
        // A collection that yields nothing gives the shared EMPTY_ARRAY instance, not a new array.
        assertSame(Operation.EMPTY_ARRAY, Operation.collectionToArray(MisreportingCollection(2, emptyList())))
    }

    @Test
    fun collectionToTypedArrayFillsTheCallersArrayOrMakesOneOfItsType() {
        // The array is large enough, so it is filled in place. The slot right after the last
        // element is set to null, and later slots keep "x".
        val roomy = arrayOf<Any?>("x", "x", "x", "x")
        @Suppress("UNCHECKED_CAST")
        assertSame(roomy, Operation.collectionToTypedArray(listOf("a", "b"), roomy))
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "x"), roomy)
        @Suppress("UNCHECKED_CAST")
        val grown = Operation.collectionToTypedArray(MisreportingCollection(2, listOf("a", "b", "c")), arrayOfNulls<String>(1) as Array<Any?>)
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), grown)
        assertEquals(String::class.java, grown.javaClass.componentType)
        val shrunk = arrayOf<Any?>("x", "x", "x")
        // The reported size 3 fits the array, so it is reused. Only "a" is copied, the next slot
        // becomes null and the rest stays "x".
        assertSame(shrunk, Operation.collectionToTypedArray(MisreportingCollection(3, listOf("a")), shrunk))
        assertArrayEquals(arrayOf<Any?>("a", null, "x"), shrunk)
        // An empty collection still nulls index 0 of the caller's array.
        assertArrayEquals(arrayOf<Any?>(null), Operation.collectionToTypedArray(emptyList<Any>(), arrayOf("x")))
    }

    @Test
    fun littleEndianValuesRoundTrip() {
        val out = ByteArrayOutputStream()
        Operation.writeUInt16(out, 0x1234)
        // Only the low 4 bytes are written, 21 43 65 87; the top bit of 0x1_8765_4321 is dropped.
        Operation.writeLittleEndian(out, 0x1_8765_4321L, 4)
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0x21, 0x43, 0x65, 0x87.toByte()), out.toByteArray())
        val input = ByteArrayInputStream(out.toByteArray())
        assertEquals(0x1234L, Operation.readLittleEndian(input, 2))
        // The four bytes read back as the positive long 0x87654321, with no sign extension.
        assertEquals(0x8765_4321L, Operation.readLittleEndian(input, 4))
        // Asking for 4 bytes from a 3-byte stream throws, and the message names the requested
        // count.
        val error = assertThrows(IllegalStateException::class.java) { Operation.readBytes(ByteArrayInputStream(ByteArray(3)), 4) }
        assertEquals("Not enough bytes to read: 4", error.message)
    }

    private fun inflateFile(bytes: ByteArray, compressedSize: Int, uncompressedSize: Int): ByteArray {
        // The data goes through a real file so that inflate reads from a FileInputStream. The
        // finally block deletes the file even when inflate throws.
        val file = File.createTempFile("inflate", ".bin")
        try {
            file.writeBytes(bytes)
            return FileInputStream(file).use { Operation.inflate(it, compressedSize, uncompressedSize) }
        } finally {
            file.delete()
        }
    }

    @Test
    fun deflatedBytesInflateBackAndBadInputIsRejected() {
        val original = ("zip me " + "again ".repeat(500)).toByteArray()
        val deflated = Operation.deflate(original)
        assertArrayEquals(original, inflateFile(deflated, deflated.size, original.size))
        // Bytes past compressedSize are left unread and do not change the result.
        assertArrayEquals(original, inflateFile(deflated + byteArrayOf(9, 9, 9), deflated.size, original.size))
        // Half of the compressed data ends the stream before the expected size is reached.
        val early = assertThrows(IllegalStateException::class.java) { inflateFile(deflated.copyOf(deflated.size / 2), deflated.size, original.size) }
        assertTrue(early.message!!.startsWith("Invalid zip data. Stream ended after"))
        assertThrows(IllegalStateException::class.java) { inflateFile(byteArrayOf(1, 2, 3, 4), 4, 10) }
        // Asking for one byte fewer than the real size leaves the inflater unfinished, which is
        // rejected.
        val unfinished = assertThrows(IllegalStateException::class.java) { inflateFile(deflated, deflated.size, original.size - 1) }
        assertEquals("Inflater did not finish", unfinished.message)
    }

    @Test
    fun smallChecks() {
        // objectsEqual treats two nulls as equal and a null and a non-null as different.
        assertTrue(Operation.objectsEqual(null, null))
        assertFalse(Operation.objectsEqual(null, "a"))
        assertTrue(Operation.objectsEqual("a", "a"))
        // isAtLeastTwo is false at 1 and true from 2 on.
        assertFalse(Operation.isAtLeastTwo(1))
        assertTrue(Operation.isAtLeastTwo(2))
    }
}
