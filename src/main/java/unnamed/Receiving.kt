/*
 * Hand-written receiving side of a producer channel. ChannelBuffer queues elements, parks
 * receivers while it is empty and wakes them with CLOSED when it closes.
 * ChannelOwner.receiveResult and BufferIterator.hasNext read from it and either answer at once or
 * return COROUTINE_SUSPENDED and resume the continuation when an element or the close arrives.
 * ProducerChannel lets the consumer cancel the buffer and hear of its close, and EmitAllFrame
 * keeps Operation.emitAllFromChannel's loop state, getting its resume-and-complete logic from
 * SuspendLambdaBase.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume

/** Marks a continuation that is also a suspend function's body. */
interface SuspendFunctionMarker

/**
 * A hand-written state machine. Each resume passes the value, or a failure as FailureResult, to
 * invokeSuspend; unless that suspends again, its result or its throw resumes the completion.
 */
abstract class SuspendLambdaBase(@JvmField val arity: Int, @JvmField val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion.context

    abstract fun invokeSuspend(result: Any?): Any?

    /** Builds a fresh instance for a new completion; only a lambda that can start does so. */
    open fun create(value: Any?): Any? = throw UnsupportedOperationException("create(Any?) has not been overridden")

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            // A failure is not thrown into the body; it arrives as a FailureResult value, and the
            // body decides, for example through Operation.throwOnFailure, whether to rethrow.
            invokeSuspend(result.exceptionOrNull()?.let { FailureResult(it) } ?: result.getOrNull())
        } catch (e: Throwable) {
            // A throw from the body completes the whole chain with that failure.
            completion.resumeWith(Result.failure(e))
            return
        }
        // COROUTINE_SUSPENDED means the body has parked and will be resumed again, so completion
        // is left alone until then.
        if (outcome !== COROUTINE_SUSPENDED) {
            completion.resume(outcome)
        }
    }
}

/** What an owner's channel delivers. */
interface ReceiveOutcome

/** The outcome of a failed receive: the error and a count from the owner's counter. */
data class FailedOutcome(@JvmField val cause: Throwable?, @JvmField val count: Int) : ReceiveOutcome

object ChannelSymbols {
    /** The iterator's slot before hasNext, and ChannelBuffer.receive's answer when it waits. */
    @JvmField
    val NO_RECEIVE_RESULT = NamedMarker("NO_RECEIVE_RESULT", 3)

    /** What a closed, drained buffer gives. */
    @JvmField
    val CLOSED = NamedMarker("CLOSED", 3)
}

/**
 * The element queue behind a producer. A receiver that finds it empty waits and is handed the
 * next element, or CLOSED when it is closed first.
 */
class ChannelBuffer {
    /**
     * Elements sent while no receiver was waiting, in send order.
     */
    private val elements = ArrayDeque<Any?>()
    /**
     * Receivers parked on an empty, open buffer, served first come, first served; no method locks,
     * so one buffer must not be used from several threads at once.
     */
    private val receivers = ArrayDeque<(Any?) -> Unit>()
    /**
     * Each handler runs once, in registration order, when the buffer closes.
     */
    private val closeHandlers = ArrayList<(Throwable?) -> Unit>()
    /**
     * Closing happens once: a second close returns early, so the first close's cause and handler
     * calls stand.
     */
    private var closed = false

    /** The cause the buffer was closed with, null while open or after a plain close. */
    var closeCause: Throwable? = null
        private set

    /** Hands the element to the first waiting receiver, or queues it. */
    fun send(element: Any?) {
        // Receivers are parked only while elements is empty, so the two queues are never both
        // non-empty and a direct handover keeps the order.
        val receiver = receivers.removeFirstOrNull()
        if (receiver != null) {
            receiver(element)
        } else {
            elements.addLast(element)
        }
    }

    /**
     * The next element, or CLOSED once closed and drained. When empty and open it returns
     * NO_RECEIVE_RESULT, and the receiver, if given, gets the element or CLOSED later.
     */
    fun receive(receiver: ((Any?) -> Unit)?): Any? {
        if (elements.isNotEmpty()) {
            return elements.removeFirst()
        }
        // Checked after elements, so a closed buffer still gives what was queued before it reports
        // CLOSED.
        if (closed) {
            return ChannelSymbols.CLOSED
        }
        // Without a receiver the call only polls: nothing is parked and nothing is called later.
        if (receiver != null) {
            receivers.addLast(receiver)
        }
        return ChannelSymbols.NO_RECEIVE_RESULT
    }

    /** Ends the stream: what is queued can still be received, then receivers get CLOSED. */
    fun close(cause: Throwable?) {
        if (closed) {
            return
        }
        closed = true
        closeCause = cause
        // Parked receivers exist only while the buffer is empty, so each gets CLOSED rather than
        // an element.
        while (receivers.isNotEmpty()) {
            receivers.removeFirst()(ChannelSymbols.CLOSED)
        }
        // Handlers get the cause, which is null after a plain close.
        closeHandlers.forEach { it(cause) }
    }

    /** Drops what is queued and closes with the cause, a CancellationException when none is given. */
    fun cancel(cause: Throwable?) {
        // Queued elements are dropped first so no receiver can drain them after the cancel; if the
        // buffer was already closed, they are still cleared but the earlier cause stays.
        elements.clear()
        close(cause ?: CancellationException("Channel was cancelled"))
    }

    /** Runs the handler with the cause once the buffer is closed, at once if it already is. */
    fun invokeOnClose(handler: (Throwable?) -> Unit) {
        // A late registration runs at once with the stored cause, so no handler misses the close.
        if (closed) {
            handler(closeCause)
        } else {
            closeHandlers.add(handler)
        }
    }

    /** What receiving from a closed buffer throws: its cause, or an exception saying so. */
    fun getReceiveException(): Throwable = closeCause ?: IllegalStateException("Channel was closed")
}

/**
 * Owns the buffer of outcomes and the counter that numbers failed receives.
 */
class ChannelOwner(@JvmField val buffer: ChannelBuffer) {
    /**
     * Starts at 1 and counts up by one with each next(); the sequence never ends.
     */
    private val counts = generateSequence(1) { it + 1 }.iterator()

    /** The counter whose next() gives 1, 2, ... */
    fun getCounter(): Iterator<Int> = counts

    companion object {
        /**
         * The next element of the owner's buffer. When there is none it suspends and later resumes
         * the continuation if `wait`, else returns null; a closed, empty buffer throws.
         */
        @JvmStatic
        fun receiveResult(owner: ChannelOwner, wait: Boolean, continuation: Continuation<Any?>): Any? {
            val buffer = owner.buffer
            // Only a waiting call parks a receiver, which resumes the continuation with the
            // element, or with the close cause as a failure when CLOSED arrives.
            val element = buffer.receive(if (!wait) null else { received ->
                continuation.resumeWith(
                    if (received === ChannelSymbols.CLOSED) Result.failure(buffer.getReceiveException()) else Result.success(received)
                )
            })
            // A closed, drained buffer throws its cause, or IllegalStateException after a plain
            // close.
            if (element === ChannelSymbols.CLOSED) {
                throw buffer.getReceiveException()
            }
            if (element === ChannelSymbols.NO_RECEIVE_RESULT) {
                // Example: on an empty, open buffer, wait = true suspends and resumes later, while
                // wait = false returns null at once.
                return if (wait) COROUTINE_SUSPENDED else null
            }
            return element
        }
    }
}

/**
 * Iterates a buffer in steps: hasNext puts the element, or CLOSED for a close with a cause, in
 * nextResult; it is false after a plain close.
 */
class BufferIterator(@JvmField val buffer: ChannelBuffer) {
    /**
     * Holds the last value hasNext took; it is NO_RECEIVE_RESULT until the first hasNext.
     */
    @JvmField
    var nextResult: Any? = ChannelSymbols.NO_RECEIVE_RESULT

    /** True or false now, or COROUTINE_SUSPENDED, resuming the continuation with the answer. */
    fun hasNext(continuation: Continuation<Any?>): Any? {
        // The receiver is parked only when the buffer is empty and open; otherwise the element
        // comes back now and the receiver is dropped.
        val element = buffer.receive { continuation.resume(take(it)) }
        if (element === ChannelSymbols.NO_RECEIVE_RESULT) {
            return COROUTINE_SUSPENDED
        }
        return take(element)
    }

    private fun take(element: Any?): Boolean {
        // A plain close ends the iteration. A close with a cause stores CLOSED and answers true,
        // so whoever reads nextResult sees CLOSED and can get the cause from the buffer.
        if (element === ChannelSymbols.CLOSED && buffer.closeCause == null) {
            return false
        }
        nextResult = element
        return true
    }
}

interface CancellableChannel {
    fun cancel(cause: CancellationException?)
}

/**
 * The consumer's view of a producer: it cancels the buffer and tells completion callbacks when
 * the buffer is closed or cancelled.
 */
class ProducerChannel(@JvmField val channel: ChannelBuffer) : CancellableChannel, CompletionSource {
    override fun cancel(cause: CancellationException?) {
        // ChannelBuffer.cancel turns a null cause into a CancellationException.
        channel.cancel(cause)
    }

    override fun registerHandler(onCancelling: Boolean, handler: CompletionCallback): CompletionRegistration {
        // Both kinds of callback run when the buffer closes, with its close cause; onCancelling
        // changes nothing here, and the returned registration has no members.
        channel.invokeOnClose(handler::invoke)
        return object : CompletionRegistration {}
    }
}

/** Takes emitted values; emit may return COROUTINE_SUSPENDED and resume the continuation later. */
interface ValueCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

/** A collector that may no longer be used: emitting into it throws its error. */
class ThrowingCollector(@JvmField val error: Throwable) : ValueCollector {
    /**
     * Throws on every emit, whatever the value; the continuation is never resumed.
     */
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = throw error
}

/**
 * The frame Operation.emitAllFromChannel keeps its loop in. A resume stores the result, marks the
 * frame as re-entered with the sign bit of label and runs the loop again from the saved state.
 */
class EmitAllFrame(continuation: Continuation<Any?>) : SuspendLambdaBase(0, continuation) {
    /**
     * The suspension point to resume from; the sign bit marks a resume rather than a first call.
     */
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    /**
     * Loop state kept across suspensions; reading one of these before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var collector: ValueCollector

    lateinit var channel: CancellableChannel

    lateinit var iterator: BufferIterator

    @JvmField
    var consume = false

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Example: label 2 becomes Int.MIN_VALUE or 2, a negative number, so the loop can tell a
        // resume from a fresh call; clearing the bit gives 2 back.
        label = label or Int.MIN_VALUE
        // The cast needs a ProducerChannel; any other CancellableChannel throws ClassCastException
        // here.
        return Operation.emitAllFromChannel(collector, channel as ProducerChannel, consume, this)
    }
}
