/*
 * Fetches works from the OpenAlex works endpoint through a replaceable transport, pages through
 * the results and guards every request with a permission check, a call cap and a spending budget
 * read from response headers. The DOI, id and citing lookups build filter strings, split values
 * into OR batches and pass them to all, which reads page 1 and then fetches later pages in
 * concurrent groups. Each page goes through page: under one lock it checks limits, counts the call
 * and builds the URL, then maps the response to a page, a wait, a repeat or a thrown
 * OpenAlexError. The call count, cost, budget and key are shared state behind that lock, and once
 * the key is dropped later requests go out without it.
 */
package com.bradania.discovery

import java.net.SocketTimeoutException
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * permission is asked before every request, including repeats; sleep and now are the only sources
 * of waiting and current time, so replacing them changes every backoff and reset time.
 */
class OpenAlexClient(
    val settings: Settings = Settings(),
    private val transport: OpenAlexTransport = HttpURLConnectionOpenAlexTransport(),
    private val permission: () -> Boolean,
    private val sleep: suspend (Duration) -> Unit = { delay(it) },
    private val now: () -> Instant = { Instant.now() },
) {
    // retries bounds waits after 5xx or 429 answers, timeoutRetries separately bounds timed-out
    // sends, maxCalls caps requests over the client's whole life, and reserveUSD is budget that
    // must stay unspent on top of one list call.
    data class Settings(
        val apiKey: String? = null,
        val perPage: Int = 200,
        val orLimit: Int = 100,
        val maxPages: Int = 50,
        val maxCalls: Int = 120,
        val reserveUSD: Double = 0.0005,
        val retries: Int = 2,
        val timeoutRetries: Int = 1,
        val concurrentPages: Int = 3,
        val longestWait: Duration = 10.seconds,
        val timeout: Duration = 20.seconds,
    )

    // truncated is true only when the count from page 1 implies more pages than the cap allowed;
    // count is that reported total, not the size of works.
    data class Fetch(
        val works: List<OpenAlexWork>,
        val truncated: Boolean,
        val count: Int = 0,
    )

    internal data class Budget(
        val remainingUSD: Double? = null,
        val prepaidUSD: Double? = null,
        val resetAt: Instant? = null,
    ) {
        /**
         * Null until a remaining figure has been read; prepaid adds to it, so remaining 0.0003
         * with no prepaid figure gives 0.0003.
         */
        val availableUSD: Double?
            get() = remainingUSD?.let { it + (prepaidUSD ?: 0.0) }
    }

    // Guards every field below it; concurrent page fetches read and write them only inside
    // synchronized blocks.
    private val lock = Any()
    private var cost = 0.0
    // Counts every send attempt, including repeats after timeouts, waits and a dropped key.
    private var sent = 0
    private var known = Budget()
    // A key that is blank after trimming counts as no key.
    private var key: String? =
        settings.apiKey?.trimmingWhitespacesAndNewlines()?.takeIf { it.isNotEmpty() }
    // Set once the key is dropped and never cleared.
    private var dropped = false

    internal val calls: Int get() = synchronized(lock) { sent }
    internal val costUSD: Double get() = synchronized(lock) { cost }
    internal val budget: Budget get() = synchronized(lock) { known }
    internal val apiKey: String? get() = synchronized(lock) { key }
    internal val droppedKey: Boolean get() = synchronized(lock) { dropped }

    // DOIs holding a comma or pipe are left out because those characters separate filters and OR
    // alternatives in the filter string.
    suspend fun worksByDOI(dois: List<String>, select: List<String>): List<OpenAlexWork> =
        works(dois.filter { isFilterable(it) }, ::doiFilter, select)

    suspend fun worksById(ids: List<String>, select: List<String>): List<OpenAlexWork> =
        works(ids, ::idFilter, select)

    suspend fun citing(ids: List<String>, fromDay: String, select: List<String>): Fetch =
        all(citesFilter(ids, fromDay), select)

    // Batches run one after another and their truncated flags are discarded; 250 ids with orLimit
    // 100 become calls for 100, 100 and 50.
    private suspend fun works(
        values: List<String>,
        filter: (List<String>) -> String,
        select: List<String>,
    ): List<OpenAlexWork> =
        chunked(values, settings.orLimit).flatMap { batch ->
            all(filter(batch), select).works
        }

    suspend fun all(filter: String, select: List<String>, sort: String? = null, maxPages: Int? = null): Fetch {
        // A requested maxPages above the setting is lowered to it, and zero or negative becomes 1.
        val cap = max(1, min(maxPages ?: settings.maxPages, settings.maxPages))
        val first = page(filter, select, 1, sort)
        val fetched = first.results.toMutableList()

        if (isLast(first, 1)) {
            return Fetch(fetched, false, first.count)
        }

        // With count 1050 and perPage 200 this gives 6 pages; with fanout 3, pages 2 to 4 are
        // fetched together, then 5 and 6.
        val totalPages = ceil(first.count.toDouble() / settings.perPage).toInt()
        val lastPage = min(totalPages, cap)
        val fanout = max(1, settings.concurrentPages)
        var nextPage = 2
        while (nextPage <= lastPage) {
            val numbers = (nextPage..min(lastPage, nextPage + fanout - 1)).toList()
            val results = pages(numbers, filter, select, sort)
            // Results are taken in page order; when a page proves to be the last, pages fetched
            // alongside it after it are discarded.
            for ((number, result) in numbers.zip(results)) {
                fetched.addAll(result.results)
                if (isLast(result, number)) {
                    return Fetch(fetched, false, first.count)
                }
            }
            nextPage += numbers.size
        }
        // When cap is 1 and page 1 is full, the loop is skipped and the result is truncated if the
        // count implies more than one page.
        return Fetch(fetched, totalPages > cap, first.count)
    }

    // A partial page is the end of the list; so is one that has reached the
    // end of what the provider counted.
    private fun isLast(page: OpenAlexPage, number: Int): Boolean =
        page.results.size < settings.perPage || number.toLong() * settings.perPage >= page.count

    private suspend fun pages(
        numbers: List<Int>,
        filter: String,
        select: List<String>,
        sort: String?,
    ): List<OpenAlexPage> =
        if (numbers.size < 2) {
            numbers.map { page(filter, select, it, sort) }
        } else {
            coroutineScope { numbers.map { async { page(filter, select, it, sort) } }.awaitAll() }
        }

    suspend fun page(filter: String, select: List<String>, number: Int, sort: String? = null): OpenAlexPage {
        // attempt counts waits after 5xx or 429 answers; timeouts counts timed-out sends; a repeat
        // after dropping the key raises neither.
        var attempt = 0
        var timeouts = 0
        while (true) {
            // Records which key went out so the answer can be matched against the key held when it
            // returns.
            var sentKey: String? = null
            val request = synchronized(lock) {
                // The checks and the increment share one lock, so two concurrent pages cannot both
                // pass the call cap at maxCalls minus one.
                checkBeforeSending()
                sent += 1
                sentKey = key
                OpenAlexRequest(
                    url = url(filter, select, settings.perPage, number, key, sort),
                    headers = mapOf(
                        "User-Agent" to USER_AGENT,
                        "Accept" to "application/json",
                    ),
                    timeout = settings.timeout,
                )
            }

            val response = try {
                transport.send(request)
            } catch (error: OpenAlexError) {
                // OpenAlexError and cancellation are rethrown before the generic catch, so they
                // are neither retried as timeouts nor logged as failures.
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A timed-out send is repeated from the top of the loop, which checks the limits
                // again and counts another call.
                if (isTimeout(error) && timeouts < settings.timeoutRetries && coroutineContext.isActive) {
                    timeouts += 1
                    DiscoveryLog.record(LOG, "openalex request timed out, asked again")
                    continue
                }
                DiscoveryLog.recordFailure(LOG, "openalex request", error.javaClass.simpleName)
                throw error
            }

            // Only success bodies are decoded, outside the lock.
            val decoded = if (response.statusCode in 200..299) decodedOrNull(response.body) else null
            // Headers are read before the verdict, so a 429 is judged against the budget figures
            // that came with that same response. A keyed response that arrives after the key was
            // dropped is not read, so it cannot bring back the key's figures.
            val verdict = synchronized(lock) {
                if (sentKey == key) readBudget(response)
                verdict(response, decoded, attempt)
            }
            when (verdict) {
                is Verdict.Page -> return verdict.page
                is Verdict.Wait -> {
                    attempt += 1
                    // Sleeping happens outside the lock, so other pages keep sending meanwhile.
                    sleep(verdict.seconds)
                }
                Verdict.AskAgain -> Unit
            }
        }
    }

    private sealed class Verdict {
        class Page(val page: OpenAlexPage) : Verdict()
        class Wait(val seconds: Duration) : Verdict()
        data object AskAgain : Verdict()
    }

    // Runs inside the lock held by page, which makes the cost update safe against concurrent
    // pages.
    private fun verdict(response: OpenAlexResponse, decoded: OpenAlexPage?, attempt: Int): Verdict =
        when (response.statusCode) {
            in 200..299 -> {
                // Cost is added before the body is judged, so an unreadable success still counts;
                // a missing cost header counts as LIST_COST.
                cost += headerNumber(response, "X-RateLimit-Cost-USD") ?: LIST_COST
                decoded?.let { Verdict.Page(it) } ?: run {
                    DiscoveryLog.recordFailure(LOG, "openalex answer", "unreadable")
                    throw OpenAlexError.MalformedResponse
                }
            }
            429 -> verdictOn429(response, attempt)
            in 500..599 -> {
                // With retries 2, the first two 5xx answers wait 1 s and 2 s, and a third throws.
                if (attempt >= settings.retries) {
                    DiscoveryLog.recordFailure(LOG, "openalex status", response.statusCode.toString())
                    throw OpenAlexError.BadStatus(response.statusCode)
                }
                Verdict.Wait(backoff(attempt))
            }
            else -> {
                DiscoveryLog.recordFailure(LOG, "openalex status", response.statusCode.toString())
                throw OpenAlexError.BadStatus(response.statusCode)
            }
        }

    private fun verdictOn429(response: OpenAlexResponse, attempt: Int): Verdict {
        // Checked first, so a plan refusal throws even when the key or budget could otherwise
        // allow a repeat.
        if (isPlanRefusal(response.body)) {
            // Not a passing condition: every identical call would meet the same
            // answer.
            DiscoveryLog.recordFailure(LOG, "openalex 429", "plan upgrade required")
            throw OpenAlexError.PlanRequired
        }
        // A budget below one list call drops the key and asks again at once without waiting; with
        // no key left it throws with the known reset time.
        val available = known.availableUSD
        if (available != null && available < LIST_COST) {
            if (dropKey("429, key spent")) {
                return Verdict.AskAgain
            }
            DiscoveryLog.recordFailure(LOG, "openalex budget", "429, spent")
            throw OpenAlexError.BudgetExhausted(known.resetAt)
        }

        // With Retry-After 30 and longestWait 10 s this throws RateLimited at now plus 60 s,
        // because the stop time is never shorter than SHORTEST_STOP.
        val wait = headerSeconds(response, "Retry-After") ?: backoff(attempt)
        if (attempt >= settings.retries || wait > settings.longestWait) {
            DiscoveryLog.recordFailure(LOG, "openalex 429", "wait ${wait.inWholeSeconds}s")
            throw OpenAlexError.RateLimited(now().addingTimeInterval(maxOf(wait, SHORTEST_STOP)))
        }
        return Verdict.Wait(wait)
    }

    // Runs under the lock; order is permission, call cap, then budget, and a dropped key lets the
    // keyless request proceed.
    private fun checkBeforeSending() {
        if (!permission()) {
            throw OpenAlexError.NetworkLookupOff
        }
        if (sent >= settings.maxCalls) {
            throw OpenAlexError.CallLimit
        }

        val available = known.availableUSD
        // With the default reserve 0.0005 and list cost 0.0001, any known balance below 0.0006
        // trips this.
        if (available != null && available < settings.reserveUSD + LIST_COST) {
            if (dropKey("key's reserve reached")) {
                return
            }
            DiscoveryLog.recordFailure(LOG, "openalex budget", "reserve reached")
            throw OpenAlexError.BudgetExhausted(known.resetAt)
        }
    }

    // The budget is cleared because its figures belonged to the key; false means no key was left,
    // so the caller throws instead.
    private fun dropKey(why: String): Boolean {
        if (key == null) {
            return false
        }
        key = null
        dropped = true
        known = Budget()
        DiscoveryLog.record(LOG, "openalex key dropped: $why")
        return true
    }

    // Each header updates only its own field, so a missing header keeps the earlier figure; the
    // reset header is read as seconds from now.
    private fun readBudget(response: OpenAlexResponse) {
        headerNumber(response, "X-RateLimit-Remaining-USD")?.let {
            known = known.copy(remainingUSD = it)
        }
        headerNumber(response, "X-RateLimit-Prepaid-Remaining-USD")?.let {
            known = known.copy(prepaidUSD = it)
        }
        headerSeconds(response, "X-RateLimit-Reset")?.let {
            known = known.copy(resetAt = now().addingTimeInterval(it))
        }
    }

    companion object {
        internal val LONGEST_HEADER_WAIT: Duration = 24.hours

        // Shortest retry time reported with a rate limit.
        private val SHORTEST_STOP: Duration = 60.seconds

        private const val LIST_COST = 0.0001

        private fun decodedOrNull(body: ByteArray): OpenAlexPage? =
            try {
                OpenAlexPage.decode(body)
            } catch (_: Exception) {
                null
            }

        /**
         * A lost connection is treated like a timeout and gets the same single repeat.
         */
        private fun isTimeout(error: Exception): Boolean {
            if (error is SocketTimeoutException) {
                return true
            }
            return error is OpenAlexConnectionLostException
        }

        // Whether a 429 body says the plan has to be upgraded.
        private fun isPlanRefusal(body: ByteArray): Boolean {
            // Bodies that are not JSON objects, or whose error field is not a string, are not
            // refusals; the phrase is matched case-insensitively.
            val root = try {
                Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject
            } catch (_: Exception) {
                null
            } ?: return false
            val detail = root["error"] as? JsonPrimitive ?: return false
            return detail.isString && detail.content.lowercase().contains("plan upgrade")
        }

        /**
         * Infinite and NaN values fail the comparison and become null, as do unparsable values.
         */
        private fun headerNumber(response: OpenAlexResponse, header: String): Double? {
            val value = response.header(header) ?: return null
            val number = SwiftDouble.parse(value.trimmingWhitespaces()) ?: return null
            return if (abs(number) <= Double.MAX_VALUE) number else null
        }

        private fun headerSeconds(response: OpenAlexResponse, header: String): Duration? =
            headerNumber(response, header)?.let {
                // Negative seconds become zero and values above 86,400 seconds are cut to 24
                // hours.
                min(max(it, 0.0), LONGEST_HEADER_WAIT.inWholeSeconds.toDouble()).seconds
            }

        /**
         * Gives 1 s, 2 s and 4 s for attempts 0, 1 and 2.
         */
        private fun backoff(attempt: Int): Duration = 2.0.pow(attempt).seconds

        fun url(
            filter: String,
            select: List<String>,
            perPage: Int,
            page: Int,
            apiKey: String?,
            sort: String? = null,
        ): String {
            // Each select item is encoded separately and joined with literal commas; sort and
            // api_key are added only when non-empty.
            val parts = mutableListOf(
                "filter=" + Rfc3986.encoded(filter),
                "select=" + select.joinToString(",") { Rfc3986.encoded(it) },
                "per_page=$perPage",
                "page=$page",
            )
            if (!sort.isNullOrEmpty()) {
                parts += "sort=" + Rfc3986.encoded(sort)
            }
            // Trimmed again because url can be called directly with an untrimmed key.
            val cleanKey = apiKey?.trimmingWhitespacesAndNewlines()
            if (!cleanKey.isNullOrEmpty()) {
                parts += "api_key=" + Rfc3986.encoded(cleanKey)
            }
            return "$WORKS_URL?${parts.joinToString("&")}"
        }

        /**
         * The pipe joins OR alternatives within one filter.
         */
        internal fun doiFilter(dois: List<String>): String = "doi:${dois.joinToString("|")}"

        internal fun idFilter(ids: List<String>): String = "openalex:${ids.joinToString("|")}"

        internal fun citesFilter(ids: List<String>): String = "cites:${ids.joinToString("|")}"

        /**
         * The comma adds a second filter, giving cites:W1|W2,from_publication_date: followed by
         * the day.
         */
        internal fun citesFilter(ids: List<String>, fromDay: String): String =
            "${citesFilter(ids)},from_publication_date:$fromDay"

        internal fun isFilterable(doi: String): Boolean = !doi.contains(',') && !doi.contains('|')

        /**
         * A size of zero or less keeps all items in one batch, so an empty list then yields one
         * empty batch instead of none.
         */
        internal fun <T> chunked(items: List<T>, size: Int): List<List<T>> {
            if (size <= 0) {
                return listOf(items)
            }
            return items.chunked(size)
        }

        /**
         * Uses the UTC date, so an instant late in the evening west of Greenwich gives the next
         * day; Locale.ROOT keeps the digits ASCII.
         */
        fun day(date: Instant): String {
            val utc = date.atOffset(ZoneOffset.UTC)
            return java.lang.String.format(
                Locale.ROOT,
                "%04d-%02d-%02d",
                utc.year,
                utc.monthValue,
                utc.dayOfMonth,
            )
        }

        const val WORKS_URL = "https://api.openalex.org/works"
        const val LOG = "followups"
        const val USER_AGENT = "Bradania (https://discovery.example)"
    }
}
