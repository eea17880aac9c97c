/*
 * Checks how AppUpdateChecker paces its requests and handles failures, using an in-memory Store, a
 * queue of canned HTTP answers and a hand-driven clock. It sends one request per interval, and a
 * failed or unreadable answer keeps the last decision.
 */
package com.bradania.scout.core

import com.bradania.scout.core.AppUpdatePolicy.Decision
import com.bradania.scout.core.AppUpdatePolicy.Kind
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdateCheckerTest {
    private class MemoryStore : AppUpdateChecker.Store {
        override var checkedAtMillis: Long? = null
        override var answer: String? = null
        override var dismissed: String? = null
        override var answeredAtMillis: Long? = null
    }

    @Test
    fun asksOncePerIntervalAndKeepsTheLastVerdictOnAFailedAnswer() = runBlocking {
        val url = "https://vendor.example/download/android/scout"
        fun body(entry: String) =
            """{"platforms": {"scout-android": {$entry, "url": "$url"}, "scout-linux": {"minimumVersion": "9"}}}""".encodeToByteArray()
        // Each request takes the next answer, and an unexpected request finds the queue empty and
        // throws.
        val answers = ArrayDeque<() -> HttpResponse>()
        val http = object : Http {
            override suspend fun send(method: String, url: String, headers: Map<String, String>) = answers.removeFirst()()
        }
        var time = 0L
        val checker = AppUpdateChecker(
            MemoryStore(), "scout-android", "1.0.0", 2,
            AppUpdate.source(http, "http://127.0.0.1:1/api/app-update", ClientInfo("android", "1.0.0", "2")),
            intervalMillis = 1_000, now = { time },
        )
        val offer = Decision(Kind.AVAILABLE, "1.2.0", url)

        answers += { HttpResponse(200, body(""""latestVersion": "1.2.0"""")) }
        checker.checkIfStale()
        assertEquals(offer, checker.decision)
        time = 999
        checker.checkIfStale() // inside the interval: no request (removeFirst would throw)

        val required = body(""""minimumVersion": "2.0"""")
        answers += { HttpResponse(500, required) }
        answers += { HttpResponse(204, required) }
        answers += { throw IOException("offline") }
        answers += { HttpResponse(200, "<html>".encodeToByteArray()) }
        // Starting from 999, each step moves the clock on by 1000 ms, so every check is stale and
        // sends one request. Each of the four failures leaves the offer in place.
        repeat(4) {
            time += 1_000
            checker.checkIfStale()
            assertEquals(offer, checker.decision)
        }
        assertEquals(0, answers.size)
    }
}
