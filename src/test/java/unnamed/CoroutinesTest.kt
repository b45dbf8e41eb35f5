/*
 * Tests hand-written coroutine helpers by calling their suspend-style entry points directly with a
 * Recorder continuation, then checking whether each call returns a value at once or
 * COROUTINE_SUSPENDED. A suspended call is resumed later, and only through the Recorder. A
 * ChannelBuffer is the state each test shares with the code under test: sending to it or closing
 * it is what resumes a waiting receive or emit loop. So the order of send, resume and close calls
 * within a test is part of what it checks. The tests also cover running a block in a context,
 * routing uncaught exceptions and completion callbacks.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutinesTest {
    /** Records how a continuation was resumed. */
    private class Recorder(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        var result: Result<Any?>? = null

        override fun resumeWith(result: Result<Any?>) {
            this.result = result
        }
    }

    /**
     * A minimal ReceiveOutcome, so outcomes can be compared by data-class equality; the Int only
     * tells one send from another.
     */
    private data class Received(val value: Int) : ReceiveOutcome

    /**
     * Starts a ResultContinuation over the owner. The return is either the outcome pair itself or
     * COROUTINE_SUSPENDED, in which case the pair later reaches completion.
     */
    private fun receive(owner: ChannelOwner, completion: Recorder = Recorder()): Any? =
        ResultContinuation(owner, completion).create(completion)

    @Test
    fun resultContinuationReceivesNowOrOnceSent() {
        val buffer = ChannelBuffer()
        val owner = ChannelOwner(buffer)
        buffer.send(Received(1))
        // One value is already buffered, so the receive completes at once and the value comes back
        // paired with true.
        assertEquals(Pair(Received(1), true), receive(owner))
        val completion = Recorder()
        // The buffer is now empty, so the call suspends. Completion stays null until the next send
        // resumes it with Received(2) wrapped in Result.success.
        assertSame(COROUTINE_SUSPENDED, receive(owner, completion))
        assertNull(completion.result)
        buffer.send(Received(2))
        assertEquals(Result.success(Pair(Received(2), true)), completion.result)
    }

    @Test
    fun failedReceivesGiveFailedOutcomesWithTheNextCount() {
        val buffer = ChannelBuffer()
        val owner = ChannelOwner(buffer)
        // A value that is not a ReceiveOutcome gives a FailedOutcome holding the
        // ClassCastException, with count 1, instead of throwing.
        buffer.send("not an outcome")
        val cast = (receive(owner) as Pair<*, *>).first as FailedOutcome
        assertTrue(cast.cause is ClassCastException)
        assertEquals(1, cast.count)
        val completion = Recorder()
        receive(owner, completion)
        val error = IllegalStateException("gone")
        // Closing with an error resumes the pending receive with count 2. A later receive on the
        // closed buffer returns at once with count 3, so each failed receive raises the count by
        // one.
        buffer.close(error)
        assertEquals(Result.success(Pair(FailedOutcome(error, 2), true)), completion.result)
        assertEquals(Pair(FailedOutcome(error, 3), true), receive(owner))
        // With the flag false, a receive from an empty, open buffer gives null.
        assertNull(ChannelOwner.receiveResult(ChannelOwner(ChannelBuffer()), false, Recorder()))
    }

    /** Collects every value; with `pause` set, each emit suspends until resumed by hand. */
    private class ListCollector(val pause: Boolean = false) : ValueCollector {
        val values = ArrayList<Any?>()
        var paused: Continuation<Any?>? = null

        /**
         * The value is recorded before any pause, so values also lists elements whose emit is
         * still suspended.
         */
        override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
            values.add(value)
            if (!pause) return Unit
            paused = continuation
            return COROUTINE_SUSPENDED
        }
    }

    @Test
    fun emitAllSendsEveryElementInOrderAcrossSuspensions() {
        val buffer = ChannelBuffer()
        buffer.send(1)
        val collector = ListCollector(pause = true)
        val completion = Recorder()
        // Element 1 is emitted and the collector pauses, so the call suspends. Trace: resuming
        // after send(2) emits 2; the next resume finds the buffer empty and waits. send(3) emits
        // 3, and the last resume waits again until close ends the loop.
        assertSame(COROUTINE_SUSPENDED, Operation.emitAllFromChannel(collector, ProducerChannel(buffer), false, completion))
        buffer.send(2)
        collector.paused!!.resume(Unit)
        collector.paused!!.resume(Unit)
        buffer.send(3)
        collector.paused!!.resume(Unit)
        assertNull(completion.result)
        // Closing without a cause finishes completion with success(Unit). Because the flag is
        // false, the channel is not cancelled and its closeCause stays null.
        buffer.close(null)
        assertEquals(listOf(1, 2, 3), collector.values)
        assertEquals(Result.success(Unit), completion.result)
        assertNull(buffer.closeCause)
    }

    @Test
    fun consumingEndsWithUnitOrCancelsTheChannelWithTheCollectorsError() {
        val buffer = ChannelBuffer()
        buffer.send(1)
        buffer.close(null)
        // When nothing suspends and the buffer is already closed, the result is returned directly
        // as Unit and completion is never used.
        assertEquals(Unit, Operation.emitAllFromChannel(ListCollector(), ProducerChannel(buffer), true, Recorder()))
        val failing = ChannelBuffer()
        failing.send(1)
        failing.send(2)
        val error = IllegalStateException("collector failed")
        val thrower = object : ValueCollector {
            override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = throw error
        }
        // The collector's error reaches the caller as the same instance. With the flag true, the
        // channel is also cancelled with a CancellationException whose cause is that error.
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            Operation.emitAllFromChannel(thrower, ProducerChannel(failing), true, Recorder())
        })
        assertSame(error, (failing.closeCause as CancellationException).cause)
        assertSame(CancellationException::class.java, failing.getReceiveException().javaClass)
    }

    @Test
    fun closeCauseAndThrowingCollectorAreRethrown() {
        val buffer = ChannelBuffer()
        val completion = Recorder()
        // The buffer is empty and open, so this call suspends. Closing it with a cause resumes
        // completion with a failure carrying that same cause.
        Operation.emitAllFromChannel(ListCollector(), ProducerChannel(buffer), false, completion)
        val cause = IllegalArgumentException("closed with cause")
        buffer.close(cause)
        assertSame(cause, completion.result!!.exceptionOrNull())
        val error = IllegalStateException("used after completion")
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            // The buffer holds nothing to emit, yet the call must throw this same instance rather
            // than suspend.
            Operation.emitAllFromChannel(ThrowingCollector(error), ProducerChannel(ChannelBuffer()), false, Recorder())
        })
    }

    @Test
    fun undispatchedBlockRunsInTheContextAndRestoresThreadState() {
        val context = EmptyCoroutineContext
        // Stores "outer" as the thread state, so the last check can tell whether it was restored.
        ThreadContextUtil.updateContext(context, "outer")
        val caller = Recorder()
        // Inside the block, updateContext returns "inner", which shows that the block already runs
        // with "inner" installed. The block's return value is handed straight back to the caller,
        // while its resume reaches the caller's continuation.
        val result = Operation.withUndispatchedContext(context, "receiver", "inner", { receiver, continuation ->
            assertEquals("inner", ThreadContextUtil.updateContext(context, "inner"))
            assertSame(context, continuation.context)
            continuation.resume("resumed")
            "$receiver ran"
        }, caller)
        assertEquals("receiver ran", result)
        assertEquals(Result.success("resumed"), caller.result)
        // A throwing block and a null block both propagate their exceptions. The final check shows
        // the thread state was restored after both.
        assertThrows(IllegalStateException::class.java) {
            Operation.withUndispatchedContext(context, null, "inner", { _, _ -> throw IllegalStateException() }, caller)
        }
        assertThrows(NullPointerException::class.java) {
            Operation.withUndispatchedContext(context, null, "inner", null, caller)
        }
        assertEquals("outer", ThreadContextUtil.updateContext(context, null))
    }

    /**
     * Lets a lambda act as the handler, passed as the whole context to handleCoroutineException.
     */
    private class Handler(val action: (Throwable) -> Unit) : ExceptionHandler {
        override fun handleException(exception: Throwable) = action(exception)
    }

    /** Runs the block with an uncaught-exception handler that records what reaches it. */
    private fun uncaught(block: () -> Unit): Throwable? {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        var caught: Throwable? = null
        // The handler is replaced for this thread only and restored in finally, so a failing block
        // cannot leave it installed. caught stays null if nothing reached it.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, error -> caught = error }
        try {
            block()
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        return caught
    }

    @Test
    fun coroutineExceptionsGoToTheContextHandlerElseTheThread() {
        val exception = IllegalStateException("failed")
        var handled: Throwable? = null
        // A handler that returns normally consumes the exception, so the thread's handler sees
        // nothing.
        assertNull(uncaught { Operation.handleCoroutineException(Handler { handled = it }, exception) })
        assertSame(exception, handled)
        // With no handler in the context, the exception goes to the thread's uncaught handler.
        assertSame(exception, uncaught { Operation.handleCoroutineException(EmptyCoroutineContext, exception) })
        // A handler that rethrows the same exception passes it to the thread unwrapped, with
        // nothing added as suppressed.
        assertSame(exception, uncaught { Operation.handleCoroutineException(Handler { throw it }, exception) })
        assertEquals(0, exception.suppressed.size)
        val handlerError = IllegalArgumentException("handler failed")
        // A handler that throws a different error is reported as a new exception. Its cause is the
        // handler's error, and the original exception is its only suppressed one.
        val reported = uncaught { Operation.handleCoroutineException(Handler { throw handlerError }, exception) }!!
        assertEquals("Exception while trying to handle coroutine exception", reported.message)
        assertSame(handlerError, reported.cause)
        assertSame(exception, reported.suppressed.single())
    }

    @Test
    fun completionCallbackGetsTheCauseWhenTheChannelEnds() {
        val causes = ArrayList<Throwable?>()
        val callback = object : CompletionCallback {
            override fun isOnCancelling(): Boolean = false
            override fun invoke(cause: Throwable?) {
                causes.add(cause)
            }
        }
        val closed = ChannelBuffer()
        // Registering on an open channel does not invoke the callback; the close with no cause
        // that follows calls it with null.
        Operation.invokeOnCompletion(ProducerChannel(closed), false, callback)
        assertEquals(emptyList<Throwable?>(), causes)
        closed.close(null)
        val cancelled = ProducerChannel(ChannelBuffer())
        // Registered with the flag true, the callback receives the CancellationException passed to
        // cancel, after the earlier null.
        Operation.invokeOnCompletion(cancelled, true, callback)
        val cancellation = CancellationException("stop")
        cancelled.cancel(cancellation)
        assertEquals(listOf(null, cancellation), causes)
    }
}
