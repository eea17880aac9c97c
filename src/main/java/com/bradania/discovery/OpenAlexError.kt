package com.bradania.discovery

import java.time.Instant

/** Why a lookup gave up. */
sealed class OpenAlexError : Exception() {
    data object NetworkLookupOff : OpenAlexError()

    data object PlanRequired : OpenAlexError()

    data object CallLimit : OpenAlexError()

    /**
     * [retryAt] is when a retry may be made, if known; null otherwise.
     */
    data class RateLimited(val retryAt: Instant?) : OpenAlexError()

    data object MalformedResponse : OpenAlexError()

    data class BadStatus(val status: Int) : OpenAlexError()

    /** The budget ran out. [resetAt] is when it resets, if known. */
    data class BudgetExhausted(val resetAt: Instant?) : OpenAlexError()
}
