/*
 * Defines an abstract request that reads its inputs by key through getArgument and forwards every
 * success or error result to the sink from getDelegate, plus a companion of helpers that share no
 * mutable state. Subclasses supply the method name, arguments, delegate and UTF-8 conversion, and
 * toSqlCommand, isNoResult and toString build on those. The companion binds named Flutter message
 * channels to SSL certificate and WebView handlers, and copies collections into arrays. It also
 * reads and writes little-endian integers and deflate blocks, drives a suspendable loop that
 * forwards channel elements to a collector, and adapts window, theme and photo-picker calls to the
 * running SDK level.
 */
package unnamed

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Window
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.TypeIntrinsics

abstract class Operation : ResultSink {
    /**
     * Set once by a constructor. toString uses the method, sql and arguments format only when this
     * is 6, and the HostContext constructor always stores 15 without reading host.
     */
    @JvmField
    val variant: Int

    constructor(host: HostContext) {
        variant = 15
    }

    constructor(variant: Int) {
        this.variant = variant
    }

    /**
     * Only an argument equal to Boolean true counts; a missing key, null, false or a value of any
     * other type gives false.
     */
    fun isNoResult(): Boolean {
        return true == getArgument("noResult")
    }

    /**
     * Both casts accept null, so absent keys give a command with null sql or arguments, while a
     * value of another type throws ClassCastException here.
     */
    fun toSqlCommand(): SqlCommand =
        SqlCommand(getArgument("sql") as String?, getArgument("arguments") as List<*>?)

    abstract fun getDelegate(): ResultSink

    abstract fun getMethod(): String

    /**
     * Callers in this class cast "sql" to String and "arguments" to List, and compare "noResult"
     * with true, so implementations must store those types under those keys.
     */
    abstract fun getArgument(key: String): Any?

    abstract fun isSuccess(): Boolean

    @Throws(InvalidBytesException::class)
    abstract fun decodeUtf8(bytes: ByteArray, index: Int, size: Int): String

    abstract fun encodeUtf8(text: String, out: ByteArray, offset: Int, length: Int): Int

    /**
     * When variant is 6, a method "query" with sql "SELECT ?" and arguments [1] prints "query
     * SELECT ? [1]", and an absent value prints as null. Every other variant uses the default
     * Object text.
     */
    override fun toString(): String {
        return when (variant) {
            6 -> getMethod() + " " + (getArgument("sql") as String?) + " " + (getArgument("arguments") as List<*>?)
            else -> super.toString()
        }
    }

    /**
     * Both result paths are forwarded unchanged, and getDelegate is called anew on each result
     * rather than cached.
     */
    override fun error(details: Any?, message: String?) {
        getDelegate().error(details, message)
    }

    override fun success(result: Any?) {
        getDelegate().success(result)
    }

    companion object {
        /**
         * Shared zero-length result of collectionToArray for empty input, so that case allocates
         * nothing.
         */
        @JvmField
        val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

        @JvmField
        val CLOSED_EMPTY = NamedMarker("CLOSED_EMPTY", 3)

        @JvmField
        val NULL = NamedMarker("NULL", 3)

        @JvmField
        val PLACEHOLDER = Any()

        /**
         * Registers five SslCertificate channels on messenger, each bound to an
         * SslCertificateHandler built from the same registrar with index 0 to 4 in channel order.
         * With a null registrar every channel gets a null handler instead, so the same call both
         * installs and removes the bindings.
         */
        @JvmStatic
        fun setUpSslCertificateApi(messenger: MessengerHost, registrar: PigeonRegistrar?) {
            val provider = registrar?.codecProvider
            // Uses the registrar's codec provider when there is one. Otherwise, including the
            // null-registrar case, it falls back to DefaultChannelCodec(0), so every channel
            // created in this call shares one codec.
            val codec: ChannelCodec = if (provider != null) provider.getCodec() else DefaultChannelCodec(0)
            val issuedByChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedBy", codec, null)
            if (registrar != null) {
                issuedByChannel.setHandler(SslCertificateHandler(registrar, 0))
            } else {
                issuedByChannel.setHandler(null)
            }
            val issuedToChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedTo", codec, null)
            if (registrar != null) {
                issuedToChannel.setHandler(SslCertificateHandler(registrar, 1))
            } else {
                issuedToChannel.setHandler(null)
            }
            val validNotAfterChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotAfterMsSinceEpoch", codec, null)
            if (registrar != null) {
                validNotAfterChannel.setHandler(SslCertificateHandler(registrar, 2))
            } else {
                validNotAfterChannel.setHandler(null)
            }
            val validNotBeforeChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotBeforeMsSinceEpoch", codec, null)
            if (registrar != null) {
                validNotBeforeChannel.setHandler(SslCertificateHandler(registrar, 3))
            } else {
                validNotBeforeChannel.setHandler(null)
            }
            val x509CertificateChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getX509Certificate", codec, null)
            if (registrar != null) {
                x509CertificateChannel.setHandler(SslCertificateHandler(registrar, 4))
                return
            }
            x509CertificateChannel.setHandler(null)
        }

        /**
         * Binds each WebView channel name to a WebViewHandler that differs from the others only in
         * the index passed with registrar, or to a null handler when registrar is null.
         * Twenty-three channels are set up with the same codec rule as the SSL setup, and the
         * handler indices cover 0 to 22 with each used once.
         */
        @JvmStatic
        fun setUpWebViewApi(messenger: MessengerHost, registrar: PigeonRegistrar?) {
            val provider = registrar?.codecProvider
            val codec: ChannelCodec = if (provider != null) provider.getCodec() else DefaultChannelCodec(0)
            val constructorChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor", codec, null)
            if (registrar != null) {
                constructorChannel.setHandler(WebViewHandler(registrar, 0))
            } else {
                constructorChannel.setHandler(null)
            }
            val settingsChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.settings", codec, null)
            if (registrar != null) {
                settingsChannel.setHandler(WebViewHandler(registrar, 2))
            } else {
                settingsChannel.setHandler(null)
            }
            val loadDataChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadData", codec, null)
            if (registrar != null) {
                loadDataChannel.setHandler(WebViewHandler(registrar, 6))
            } else {
                loadDataChannel.setHandler(null)
            }
            val loadDataWithBaseUrlChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl", codec, null)
            if (registrar != null) {
                loadDataWithBaseUrlChannel.setHandler(WebViewHandler(registrar, 7))
            } else {
                loadDataWithBaseUrlChannel.setHandler(null)
            }
            val loadUrlChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl", codec, null)
            if (registrar != null) {
                loadUrlChannel.setHandler(WebViewHandler(registrar, 8))
            } else {
                loadUrlChannel.setHandler(null)
            }
            val postUrlChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl", codec, null)
            if (registrar != null) {
                postUrlChannel.setHandler(WebViewHandler(registrar, 9))
            } else {
                postUrlChannel.setHandler(null)
            }
            val getUrlChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl", codec, null)
            if (registrar != null) {
                getUrlChannel.setHandler(WebViewHandler(registrar, 10))
            } else {
                getUrlChannel.setHandler(null)
            }
            val canGoBackChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack", codec, null)
            if (registrar != null) {
                canGoBackChannel.setHandler(WebViewHandler(registrar, 12))
            } else {
                canGoBackChannel.setHandler(null)
            }
            val canGoForwardChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward", codec, null)
            if (registrar != null) {
                canGoForwardChannel.setHandler(WebViewHandler(registrar, 13))
            } else {
                canGoForwardChannel.setHandler(null)
            }
            val goBackChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goBack", codec, null)
            if (registrar != null) {
                goBackChannel.setHandler(WebViewHandler(registrar, 14))
            } else {
                goBackChannel.setHandler(null)
            }
            val goForwardChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goForward", codec, null)
            if (registrar != null) {
                // The index does not follow registration order: goForward gets 11 while goBack
                // gets 14, and setDownloadListener further down gets 1. Keep each name paired with
                // its number when editing.
                goForwardChannel.setHandler(WebViewHandler(registrar, 11))
            } else {
                goForwardChannel.setHandler(null)
            }
            val reloadChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.reload", codec, null)
            if (registrar != null) {
                reloadChannel.setHandler(WebViewHandler(registrar, 15))
            } else {
                reloadChannel.setHandler(null)
            }
            val clearCacheChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache", codec, null)
            if (registrar != null) {
                clearCacheChannel.setHandler(WebViewHandler(registrar, 16))
            } else {
                clearCacheChannel.setHandler(null)
            }
            val evaluateJavascriptChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript", codec, null)
            if (registrar != null) {
                evaluateJavascriptChannel.setHandler(WebViewHandler(registrar, 17))
            } else {
                evaluateJavascriptChannel.setHandler(null)
            }
            val getTitleChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle", codec, null)
            if (registrar != null) {
                getTitleChannel.setHandler(WebViewHandler(registrar, 18))
            } else {
                getTitleChannel.setHandler(null)
            }
            val debuggingChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled", codec, null)
            if (registrar != null) {
                debuggingChannel.setHandler(WebViewHandler(registrar, 19))
            } else {
                debuggingChannel.setHandler(null)
            }
            val webViewClientChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient", codec, null)
            if (registrar != null) {
                webViewClientChannel.setHandler(WebViewHandler(registrar, 20))
            } else {
                webViewClientChannel.setHandler(null)
            }
            val addChannelChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel", codec, null)
            if (registrar != null) {
                addChannelChannel.setHandler(WebViewHandler(registrar, 21))
            } else {
                addChannelChannel.setHandler(null)
            }
            val removeChannelChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel", codec, null)
            if (registrar != null) {
                removeChannelChannel.setHandler(WebViewHandler(registrar, 22))
            } else {
                removeChannelChannel.setHandler(null)
            }
            val downloadListenerChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener", codec, null)
            if (registrar != null) {
                downloadListenerChannel.setHandler(WebViewHandler(registrar, 1))
            } else {
                downloadListenerChannel.setHandler(null)
            }
            val webChromeClientChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient", codec, null)
            if (registrar != null) {
                webChromeClientChannel.setHandler(WebViewHandler(registrar, 3))
            } else {
                webChromeClientChannel.setHandler(null)
            }
            val backgroundColorChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor", codec, null)
            if (registrar != null) {
                backgroundColorChannel.setHandler(WebViewHandler(registrar, 4))
            } else {
                backgroundColorChannel.setHandler(null)
            }
            val destroyChannel = PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.destroy", codec, null)
            if (registrar != null) {
                destroyChannel.setHandler(WebViewHandler(registrar, 5))
                return
            }
            destroyChannel.setHandler(null)
        }

        /**
         * Ordinary values pass through untouched; only a FailureResult is unwrapped, and its
         * stored exception is thrown as is.
         */
        @JvmStatic
        fun throwOnFailure(value: Any?) {
            if (value is FailureResult) {
                throw value.exception
            }
        }

        /**
         * Builds the standard lateinit message, e.g. "lateinit property name has not been
         * initialized". It then drops the trace frames up to the last one whose class name matches
         * Operation's, so the trace starts further out.
         */
        @JvmStatic
        fun throwUninitialized(propertyName: String) {
            val exception = UninitializedPropertyAccessException("lateinit property $propertyName has not been initialized")
            sanitizeStackTrace(exception, Operation::class.java.name)
            throw exception
        }

        /**
         * Allocates from collection.size but trusts the iterator over that size. If the iterator
         * yields fewer elements, the result is trimmed to the count read, e.g. size 5 with 3
         * elements returns length 3. If it yields more, the array keeps growing until the iterator
         * ends. Either way the returned array is exactly as long as the number of elements read.
         */
        @JvmStatic
        fun collectionToArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            if (size != 0) {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var array = arrayOfNulls<Any>(size)
                    var index = 0
                    while (true) {
                        val next = index + 1
                        array[index] = iterator.next()
                        if (next >= array.size) {
                            if (!iterator.hasNext()) {
                                return array
                            }
                            // Grow by half when the collection produced more elements than it reported.
                            var newSize = (next * 3 + 1) ushr 1
                            // Growth is next * 3 / 2 rounded up, e.g. 4 filled slots grow to 6. If
                            // that result is not above next, the size is capped at 2147483645, and
                            // OutOfMemoryError is thrown once the array is already that large.
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            array = array.copyOf(newSize)
                        } else if (!iterator.hasNext()) {
                            // Reported size was larger than what the iterator produced, so the
                            // unused tail is cut off.
                            return array.copyOf(next)
                        }
                        index = next
                    }
                }
            }
            // Reached both for a reported size of 0 and for a nonzero size whose iterator turns
            // out empty.
            return EMPTY_ARRAY
        }

        /**
         * Fills array when the reported size fits, otherwise a new array of the same component
         * type; it grows and trims as collectionToArray does. When the given array is returned
         * with spare room, the slot right after the last element is set to null to mark the end.
         * For example, 2 elements placed in a length-4 array set index 2 to null and leave index 3
         * as it was.
         */
        @JvmStatic
        fun collectionToTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            var index = 0
            // An empty collection returns the given array itself, with its first slot nulled when
            // it has one.
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                    return array
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    @Suppress("UNCHECKED_CAST")
                    var result: Array<Any?> = if (size <= array.size) {
                        array
                    } else {
                        // Reflection keeps the runtime element type of array, so a String array
                        // argument yields a String array result.
                        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
                    }
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            result = result.copyOf(newSize)
                        } else if (!iterator.hasNext()) {
                            if (result === array) {
                                array[next] = null
                                return array
                            }
                            return result.copyOf(next)
                        }
                        index = next
                    }
                }
                // Elements were reported but the iterator was empty, so this is handled like an
                // empty collection.
                if (array.size > 0) {
                    array[0] = null
                }
            }
            return array
        }

        /**
         * Installs the thread-local state of context for the duration of the call, then invokes
         * block with receiver and a continuation wrapped in UndispatchedContinuation for context.
         * It returns whatever that call returns. restoreContext runs in finally with the value
         * from updateContext, so the previous state comes back even when the block throws.
         */
        @JvmStatic
        fun withUndispatchedContext(
            context: CoroutineContext,
            receiver: Any?,
            threadState: Any?,
            block: SuspendBlock?,
            continuation: Continuation<Any?>,
        ): Any? {
            val previous = ThreadContextUtil.updateContext(context, threadState)
            return try {
                val wrapped = UndispatchedContinuation(continuation, context)
                if (block == null) {
                    HostContext.invokeBlock(block, receiver, wrapped)
                } else {
                    // Checks that block is a two-argument function before calling it with receiver
                    // and the wrapped continuation.
                    TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)
                    block.invoke(receiver, wrapped)
                }
            } finally {
                ThreadContextUtil.restoreContext(context, previous)
            }
        }

        /**
         * Writes the low byteCount bytes of value, least significant first. For example, value
         * 0x1234 with byteCount 2 writes 0x34 then 0x12, and byteCount 4 would add two 0x00 bytes.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeLittleEndian(stream: ByteArrayOutputStream, value: Long, byteCount: Int) {
            val bytes = ByteArray(byteCount)
            for (index in 0 until byteCount) {
                bytes[index] = ((value shr (index * 8)) and 0xffL).toInt().toByte()
            }
            stream.write(bytes)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun writeUInt16(stream: ByteArrayOutputStream, value: Int) {
            // Only the low 16 bits are written, e.g. 0x12345 writes 0x45 then 0x23.
            writeLittleEndian(stream, value.toLong(), 2)
        }

        /**
         * Null-safe equality: two nulls are equal, and otherwise the first value's equals decides.
         */
        @JvmStatic
        fun objectsEqual(first: Any?, second: Any?): Boolean {
            if (first == null) {
                return second == null
            }
            return first.equals(second)
        }

        /**
         * Compresses with java.util.zip.Deflater at level 1, its fastest setting, producing the
         * zlib format that a default Inflater, as in inflate below, expects.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun deflate(bytes: ByteArray): ByteArray {
            val deflater = Deflater(1)
            val stream = ByteArrayOutputStream()
            try {
                // Closing the DeflaterOutputStream through use finishes the compressed stream
                // before toByteArray reads it. A supplied Deflater is not ended by that close, so
                // the finally block releases it.
                DeflaterOutputStream(stream, deflater).use { it.write(bytes) }
            } finally {
                deflater.end()
            }
            return stream.toByteArray()
        }

        /**
         * Landscape and portrait both yield an OrientationHelperImpl built from context alone,
         * without the orientation; any other value throws IllegalArgumentException.
         */
        @JvmStatic
        fun createForOrientation(
                context: HostContext,
                orientation: Int
        ): Operation? {
            when (orientation) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> return OrientationHelperImpl(context)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> return OrientationHelperImpl(context)
                else -> throw IllegalArgumentException("invalid orientation")
            }
        }

        /**
         * True on SDK level 36 or newer, or whenever the caller passes true, whatever the level.
         */
        @JvmStatic
        fun isAtLeastSdk36(isAtLeastSdk36: Boolean): Boolean {
            return (Build.VERSION.SDK_INT >= 36 || isAtLeastSdk36)
        }

        // Hand-written continuation: emits every element of the channel and cancels it on failure when consuming.
        @JvmStatic
        fun emitAllFromChannel(
            collector: ValueCollector,
            channel: ProducerChannel,
            consume: Boolean,
            continuation: Continuation<Any?>,
        ): Any? {
            // These locals mirror the frame fields, so a resumed call restores them from the frame
            // while a fresh call takes them from the arguments.
            var target = collector
            var source: CancellableChannel = channel
            var shouldConsume = consume
            val frame: EmitAllFrame
            // A frame from an earlier suspension arrives with the sign bit of label set, and
            // clearing it reuses that frame. Any other continuation is wrapped in a new
            // EmitAllFrame.
            if (continuation is EmitAllFrame && (continuation.label and Int.MIN_VALUE) != 0) {
                continuation.label -= Int.MIN_VALUE
                frame = continuation
            } else {
                frame = EmitAllFrame(continuation)
            }
            var result = frame.result
            val label = frame.label
            lateinit var iterator: BufferIterator
            // Label 0 is a first call, 1 a resume after hasNext suspended, and 2 a resume after
            // emit suspended. Any other label means the frame was resumed in an invalid state.
            when (label) {
                0 -> {
                    throwOnFailure(result)
                    // This is thrown before the try block, so it propagates without cancelling the
                    // channel even when consuming.
                    if (collector is ThrowingCollector) {
                        throw collector.error
                    }
                }
                1, 2 -> {
                    shouldConsume = frame.consume
                    iterator = frame.iterator
                    source = frame.channel
                    target = frame.collector
                }
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            try {
                if (label == 0) {
                    // The iterator reads the channel field of channel, while cancellation later
                    // goes to channel itself as source.
                    iterator = BufferIterator(channel.channel)
                } else {
                    throwOnFailure(result)
                }
                // A fresh start or a resumed emit asks for the next element first.
                if (label != 1) {
                    frame.collector = target
                    frame.channel = source
                    frame.iterator = iterator
                    frame.consume = shouldConsume
                    frame.label = 1
                    result = iterator.hasNext(frame)
                    if (result === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // result holds the answer from hasNext, either returned directly or delivered on
                // resume at label 1; false ends the loop normally.
                while (result as Boolean) {
                    val next = iterator.nextResult
                    // nextResult is reset after each read, so each hasNext answer yields exactly
                    // one element. CLOSED throws the buffer's receive exception, which the catch
                    // below then handles.
                    if (next === ChannelSymbols.NO_RECEIVE_RESULT) {
                        throw IllegalStateException("`hasNext()` has not been invoked")
                    }
                    iterator.nextResult = ChannelSymbols.NO_RECEIVE_RESULT
                    if (next === ChannelSymbols.CLOSED) {
                        throw iterator.buffer.getReceiveException()
                    }
                    frame.collector = target
                    frame.channel = source
                    frame.iterator = iterator
                    frame.consume = shouldConsume
                    // State is saved before emit, so if emit suspends, the call resumed at label 2
                    // restores the same collector, channel and iterator.
                    frame.label = 2
                    if (target.emit(next, frame) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    frame.collector = target
                    frame.channel = source
                    frame.iterator = iterator
                    frame.consume = shouldConsume
                    frame.label = 1
                    result = iterator.hasNext(frame)
                    if (result === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            } catch (failure: Throwable) {
                // With consume set, any failure cancels source before the original throwable is
                // rethrown. A CancellationException is passed on as is, and any other error is
                // wrapped in a new one with the failure as its cause.
                if (shouldConsume) {
                    var cancellation: CancellationException? = null
                    if (failure is CancellationException) {
                        cancellation = failure
                    }
                    if (cancellation == null) {
                        cancellation = CancellationException("Channel was consumed, consumer had failed")
                        cancellation.initCause(failure)
                    }
                    source.cancel(cancellation)
                }
                throw failure
            }
            // Normal completion also cancels source when consuming, with a null cause.
            if (shouldConsume) {
                source.cancel(null)
            }
            return Unit
        }

        /**
         * Looks up attribute in the context theme, following references. If it resolves to a
         * nonzero resource id, the attribute id itself is returned, not that resource id;
         * otherwise fallback.
         */
        @JvmStatic
        fun resolveAttributeOr(context: Context, attribute: Int, fallback: Int): Int {
            val value = TypedValue()
            context.theme.resolveAttribute(attribute, value, true)
            if (value.resourceId != 0) {
                return attribute
            }
            return fallback
        }

        /**
         * Returns the smaller of options.limit and the photo-picker maximum. The maximum comes
         * from MediaStore.getPickImagesMaxLimit on API 33 and later, or on API 30 to 32 when
         * ExtensionVersions.current() is at least 2; elsewhere it is Int.MAX_VALUE. For example,
         * limit 5 with a maximum of 100 returns 5, and a null limit returns the maximum.
         */
        @JvmStatic
        fun getMaxImageCount(options: MediaSelectionOptions): Int {
            val limit = options.limit
            val sdk = Build.VERSION.SDK_INT
            val maxCount: Int
            if (sdk < Build.VERSION_CODES.TIRAMISU && (sdk < Build.VERSION_CODES.R || ExtensionVersions.current() < 2)) {
                maxCount = Int.MAX_VALUE
            } else {
                maxCount = MediaStore.getPickImagesMaxLimit()
            }
            if (limit != null && limit < maxCount) {
                return Math.toIntExact(limit)
            }
            return maxCount
        }

        /**
         * Hands exception to the exception handler found in context; with none installed it goes
         * straight to UncaughtHandler.
         */
        @JvmStatic
        fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
            var error = exception
            try {
                val handler = context.get(ContextKeys.EXCEPTION_HANDLER)
                if (handler != null) {
                    handler.handleException(error)
                    return
                }
            } catch (handlerError: Throwable) {
                // If the handler itself throws, that error is wrapped with the original added as
                // suppressed, unless both are the same object. The result goes to UncaughtHandler
                // instead of being rethrown.
                if (error !== handlerError) {
                    val wrapped = RuntimeException("Exception while trying to handle coroutine exception", handlerError)
                    wrapped.addSuppressed(error)
                    error = wrapped
                }
                UncaughtHandler.handle(context, error)
                return
            }
            UncaughtHandler.handle(context, error)
        }

        @JvmStatic
        fun isAtLeastTwo(value: Int): Boolean {
            return value >= 2
        }

        /**
         * Registers callback on source through registerHandler, passing onCancelling along, and
         * returns the registration that source produces.
         */
        @JvmStatic
        fun invokeOnCompletion(
            source: CompletionSource,
            onCancelling: Boolean,
            callback: CompletionCallback,
        ): CompletionRegistration {
            if (source is CompletionSource) {
                return source.registerHandler(onCancelling, callback)
            }
            val cancellingNode = callback.isOnCancelling()
            val reference = CallbackReference(1, callback, CompletionCallback::class.java, "invoke", "invoke(Ljava/lang/Throwable;)V", 0, 0)
            return source.registerHandler(
                onCancelling,
                if (cancellingNode) CancellingCallbackNode(reference) else CompletionCallbackNode(1, reference)
            )
        }

        /**
         * Loops until exactly count bytes are read, since a single read may return fewer; a count
         * of 0 returns an empty array at once.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readBytes(stream: InputStream, count: Int): ByteArray? {
            val bytes = ByteArray(count)
            var offset = 0
            while (offset < count) {
                val read = stream.read(bytes, offset, count - offset)
                // read returns -1 at the end of the stream, so a short stream throws instead of
                // returning a partly filled array.
                if (read < 0) {
                    throw IllegalStateException("Not enough bytes to read: " + count)
                }
                offset += read
            }
            return bytes
        }

        /**
         * Reads exactly compressedSize bytes of compressed data in chunks of up to 2048 and
         * inflates them into an array of uncompressedSize bytes. For example, compressedSize 5000
         * is read as 2048, 2048 and 904. The Inflater is ended in finally, so it is released on
         * both success and failure.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun inflate(stream: FileInputStream, compressedSize: Int, uncompressedSize: Int): ByteArray {
            val inflater = Inflater()
            return try {
                val bytes = ByteArray(uncompressedSize)
                val buffer = ByteArray(2048)
                var totalRead = 0
                var totalInflated = 0
                // Finishing or needing a preset dictionary also stops the loop. The checks after
                // it then reject the result unless all compressedSize bytes were read and the
                // inflater finished.
                while (!inflater.finished() && !inflater.needsDictionary() && totalRead < compressedSize) {
                    // Never reads past the entry, so data after it stays in the stream.
                    val read = stream.read(buffer, 0, minOf(buffer.size, compressedSize - totalRead))
                    if (read < 0) {
                        throw IllegalStateException("Invalid zip data. Stream ended after " + totalRead + " bytes. Expected " + compressedSize + " bytes")
                    }
                    inflater.setInput(buffer, 0, read)
                    // Output is capped at the space left in bytes, so nothing is ever written past
                    // uncompressedSize.
                    val remaining = uncompressedSize - totalInflated
                    try {
                        totalInflated += inflater.inflate(bytes, totalInflated, remaining)
                        totalRead += read
                    } catch (e: DataFormatException) {
                        throw IllegalStateException(e.message)
                    }
                }
                if (totalRead != compressedSize) {
                    throw IllegalStateException("Didn't read enough bytes during decompression. expected=" + compressedSize + " actual=" + totalRead)
                }
                if (!inflater.finished()) {
                    throw IllegalStateException("Inflater did not finish")
                }
                bytes
            } finally {
                inflater.end()
            }
        }

        /**
         * Reads byteCount bytes and combines them least significant first, the inverse of
         * writeLittleEndian; e.g. bytes 0x34, 0x12 give 0x1234.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readLittleEndian(stream: InputStream, byteCount: Int): Long {
            val bytes = readBytes(stream, byteCount)
            var value = 0L
            for (index in 0 until byteCount) {
                // Masking with 0xff stops a byte such as 0xFF from sign-extending over the higher
                // bits of the sum.
                value += (bytes!![index].toInt() and 0xff).toLong() shl (index * 8)
            }
            return value
        }

        /**
         * Only a WrappedFailure changes: its exception moves into a FailureResult, the form
         * throwOnFailure recognizes. Other values, including null, come back as they are.
         */
        @JvmStatic
        fun wrapFailure(value: Any?): Any? {
            if (value is WrappedFailure) {
                return FailureResult(value.exception)
            }
            return value
        }

        // Drops every frame up to and including the last one of the given class.
        @JvmStatic
        fun sanitizeStackTrace(exception: RuntimeException, className: String) {
            val stackTrace = exception.stackTrace
            val length = stackTrace.size
            var lastIndex = -1
            for (index in 0 until length) {
                if (className == stackTrace[index].className) {
                    lastIndex = index
                }
            }
            // With no matching frame lastIndex stays -1, so the increment makes it 0 and the whole
            // trace is kept.
            lastIndex++
            exception.stackTrace = stackTrace.copyOfRange(lastIndex, length)
        }

        /**
         * On API 35 and later, and on API 30 to 34, the work goes to WindowFitsCompat; only older
         * versions edit the decor view's systemUiVisibility directly.
         */
        @JvmStatic
        fun setSystemUiHidden(window: Window, hidden: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                WindowFitsCompat.applyApi35(window, hidden)
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowFitsCompat.applyApi30(window, hidden)
                return
            }
            val decorView = window.decorView
            val flags = decorView.systemUiVisibility
            // 0x700: layout stable, layout hide navigation and layout fullscreen flags.
            if (hidden) {
                // hidden true clears these three flags and false sets them, leaving every other
                // bit of the current value unchanged.
                decorView.systemUiVisibility = flags and 0x700.inv()
            } else {
                decorView.systemUiVisibility = flags or 0x700
            }
        }
    }
}
