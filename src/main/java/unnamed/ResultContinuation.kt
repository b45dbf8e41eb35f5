/*
 * Receives one result from a ChannelOwner as a suspendable state machine and returns it paired
 * with true. State 0 calls ChannelOwner.receiveResult with this as continuation, and state 1
 * handles the value delivered on resume. A value that casts to ReceiveOutcome is returned
 * directly. Any failure there is kept in failure, state moves to 2, and the owner's counter
 * supplies a number that becomes, with that failure, a FailedOutcome.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ResultContinuation(
    @JvmField val owner: ChannelOwner,
    completion: Continuation<Any?>,
    ) : SuspendLambdaBase(1, completion), SuspendFunctionMarker {
        @JvmField
        var failure: Throwable? = null

        @JvmField
        var state: Int = 0

        /**
         * Builds a fresh instance for the given continuation and runs it at once, returning its
         * result or COROUTINE_SUSPENDED.
         */
        override fun create(value: Any?): Any? {
            return ResultContinuation(owner, value as Continuation<Any?>).invokeSuspend(Unit)
        }

        override fun invokeSuspend(result: Any?): Any? {
            var current = result
            val label = state
            var received = false
            var outcome: ReceiveOutcome? = null
            var error: Throwable? = null
            var cause: Throwable? = null
            if (label == 2) {
                cause = failure
                Operation.throwOnFailure(current)
            } else {
                if (label == 0) {
                    // A failed input on the first call is thrown outside the try, so it escapes
                    // instead of becoming a FailedOutcome.
                    Operation.throwOnFailure(current)
                    try {
                        state = 1
                        current = ChannelOwner.receiveResult(owner, true, this)
                        if (current === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } catch (e: Throwable) {
                        error = e
                    }
                } else if (label == 1) {
                    try {
                        Operation.throwOnFailure(current)
                    } catch (e: Throwable) {
                        error = e
                    }
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (error == null) {
                    try {
                        outcome = current as ReceiveOutcome?
                        received = true
                    } catch (e: Throwable) {
                        error = e
                    }
                }
                if (!received) {
                    // On failure, fetch a count to report alongside the error.
                    val counter = owner.getCounter()
                    failure = error
                    state = 2
                    val next: Any? = counter.next()
                    if (next === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    current = next
                    cause = error
                }
            }
            if (!received) {
                val count = (current as Number).toInt()
                outcome = FailedOutcome(cause, count)
            }
            return Pair(outcome, true)
        }
    }
