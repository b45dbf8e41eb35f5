package unnamed

/**
 * Throws the standard exceptions for callers that then write `return null`, so that the call
 * reads as a statement in the generated state machines.
 */
object Errors {
    @JvmStatic
    fun throwIllegalState(message: String) {
        throw IllegalStateException(message)
    }

    @JvmStatic
    fun throwIllegalArgument(message: String) {
        throw IllegalArgumentException(message)
    }
}

object Strings {
    /** The text followed by the number, as in "Not enough bytes to read: 4". */
    @JvmStatic
    fun concat(text: String, value: Int): String = text + value
}

/**
 * A marker compared by identity. The name is only for reading it in a debugger or a log.
 */
class NamedMarker(@JvmField val name: String, @JvmField val variant: Int) {
    override fun toString(): String = name
}

/** A failure passed where a result is expected; Operation.throwOnFailure rethrows it. */
class FailureResult(@JvmField val exception: Throwable)

/** The other carrier of a failure; Operation.wrapFailure turns it into a FailureResult. */
class WrappedFailure(@JvmField val exception: Throwable)
