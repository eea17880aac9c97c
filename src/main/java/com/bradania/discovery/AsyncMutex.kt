package com.bradania.discovery

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialises async sections (`withLock`). The mutex is not reentrant: a coroutine that already holds
 * it must not call `withLock` again.
 */
class AsyncMutex {
    private val mutex = Mutex()

    suspend fun <T> withLock(body: suspend () -> T): T {
        // Releases the lock even if body throws or the coroutine is cancelled.
        mutex.withLock { return body() }
    }
}
