package com.bradania.discovery

import kotlin.time.Duration
import kotlinx.coroutines.delay

/** Suspends for the given duration. */
internal val followUpDelay: suspend (Duration) -> Unit = { duration -> delay(duration) }
