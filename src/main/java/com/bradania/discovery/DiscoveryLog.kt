package com.bradania.discovery

/**
 * Debug log for the discovery feature. Lines are forwarded to the installed [Sink], if any.
 */
object DiscoveryLog {

    /** Where log lines go. */
    fun interface Sink {
        fun record(category: String, message: String)
    }

    /**
     * Volatile so a sink set through route on one thread is seen by threads that record.
     */
    @Volatile
    private var sink: Sink? = null

    /** Reroute discovery log lines to [to]. */
    fun route(to: Sink) {
        sink = to
    }

    internal fun record(category: String, message: String) {
        // With no sink installed, lines are dropped.
        sink?.record(category, message)
    }

    /** Prefixes a `!` and appends detail after ` · `. */
    internal fun recordFailure(category: String, what: String, detail: String = "") {
        val line = if (detail.isEmpty()) "! $what" else "! $what · $detail"
        record(category, line)
    }
}
