/*
 * Coroutine plumbing that runs without a dispatcher. A context can carry one ExceptionHandler
 * under ContextKeys.EXCEPTION_HANDLER, and UncaughtHandler gives an error to the current thread's
 * uncaught-exception handler. ThreadContextUtil keeps one thread-local value that callers install
 * and put back in pairs. Completion sources take CompletionCallback nodes: CompletionCallbackNode
 * runs a function, such as a CallbackReference that forwards to another callback's invoke, and
 * CancellingCallbackNode differs only in asking to run when cancelling starts.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * A suspending block taken as a plain function of its receiver and its continuation.
 */
typealias SuspendBlock = (Any?, Continuation<Any?>) -> Any?

/** Handles an exception that a coroutine in its context did not catch. */
interface ExceptionHandler : CoroutineContext.Element {
    // Every handler reports the same key, so a context holds at most one of them.
    override val key: CoroutineContext.Key<*>
        get() = ContextKeys.EXCEPTION_HANDLER

    fun handleException(exception: Throwable)
}

object ContextKeys {
    /**
     * One shared key object; context lookups compare keys by equality, which for this object is
     * identity, so only this instance finds the handler.
     */
    @JvmField
    val EXCEPTION_HANDLER: CoroutineContext.Key<ExceptionHandler> = object : CoroutineContext.Key<ExceptionHandler> {}
}

object UncaughtHandler {
    /** Hands the error to the current thread's uncaught-exception handler. */
    @JvmStatic
    fun handle(context: CoroutineContext, error: Throwable) {
        val thread = Thread.currentThread()
        // When no handler is set on the thread, getUncaughtExceptionHandler gives the thread's
        // group, so the call still has a receiver.
        thread.uncaughtExceptionHandler.uncaughtException(thread, error)
    }
}

/** Runs in the given context and resumes the wrapped continuation. */
class UndispatchedContinuation(
    @JvmField val continuation: Continuation<Any?>,
    override val context: CoroutineContext,
) : Continuation<Any?> {
    override fun resumeWith(result: Result<Any?>) {
        // Nothing is dispatched: the result goes straight to the wrapped continuation on the
        // calling thread, and the context here is only what this continuation reports.
        continuation.resumeWith(result)
    }
}

/** The per-thread state that a context installs while its code runs. */
object ThreadContextUtil {
    /**
     * One value per thread, so states installed on different threads don't interfere.
     */
    private val current = ThreadLocal<Any?>()

    /** Installs the state for this thread and returns the one it replaces. */
    @JvmStatic
    fun updateContext(context: CoroutineContext, state: Any?): Any? {
        // Keep the returned value and pass it to restoreContext afterwards, so nested installs
        // unwind in reverse order.
        val previous = current.get()
        current.set(state)
        return previous
    }

    @JvmStatic
    fun restoreContext(context: CoroutineContext, previous: Any?) {
        current.set(previous)
    }
}

/** Something that completes and calls registered callbacks with the cause. */
interface CompletionSource {
    fun registerHandler(onCancelling: Boolean, handler: CompletionCallback): CompletionRegistration
}

/** What registering a completion callback gives back. */
interface CompletionRegistration

interface CompletionCallback {
    /** Whether the callback runs when cancelling starts rather than at the end. */
    fun isOnCancelling(): Boolean

    fun invoke(cause: Throwable?)
}

/** A reference to the receiver's invoke(Throwable?) method, as a function. */
class CallbackReference(
    @JvmField val arity: Int,
    @JvmField val receiver: CompletionCallback,
    @JvmField val owner: Class<*>,
    @JvmField val name: String,
    @JvmField val signature: String,
    @JvmField val flags: Int,
    @JvmField val variant: Int,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Forwards the cause unchanged to the receiver's invoke.
        receiver.invoke(cause)
    }
}

/** A callback node that runs the reference when the source completes. */
open class CompletionCallbackNode(@JvmField val variant: Int, private val reference: (Throwable?) -> Unit) : CompletionCallback {
    /**
     * Plain nodes ask to run when the source has fully completed.
     */
    override fun isOnCancelling(): Boolean = false

    override fun invoke(cause: Throwable?) {
        reference(cause)
    }
}

/** A callback node that runs the reference as soon as the source is cancelling. */
class CancellingCallbackNode(reference: (Throwable?) -> Unit) : CompletionCallbackNode(0, reference) {
    /**
     * Only this answer differs from the base node; the function it runs is the same.
     */
    override fun isOnCancelling(): Boolean = true
}
