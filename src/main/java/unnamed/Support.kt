/*
 * Small values compared or passed by identity: NamedMarker sentinels such as the channel symbols,
 * and two carriers that move a Throwable through places that expect a result.
 */
package unnamed

/**
 * A marker compared by identity. The name is only for reading it in a debugger or a log.
 */
class NamedMarker(@JvmField val name: String, @JvmField val variant: Int) {
    /**
     * Equality stays identity, so two markers with the same name remain distinct.
     */
    override fun toString(): String = name
}

/** A failure passed where a result is expected; Operation.throwOnFailure rethrows it. */
class FailureResult(@JvmField val exception: Throwable)

/** The other carrier of a failure; Operation.wrapFailure turns it into a FailureResult. */
class WrappedFailure(@JvmField val exception: Throwable)
