package com.bradania.scout.ui

import java.io.IOException

/**
 * The platform's crash reporter; [apply] switches it according to the
 * user's consent.
 */
interface CrashReporting {
    /**
     * The annotation makes IOException a checked exception for Java callers. Implementations may
     * throw it while switching the reporter.
     */
    @Throws(IOException::class)
    fun apply(allowed: Boolean)
}
