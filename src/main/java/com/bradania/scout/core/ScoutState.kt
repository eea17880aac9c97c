package com.bradania.scout.core

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * The whole persisted state: every paper record, the today pick, the translation
 * cache and the last refresh time.
 *
 * Every pure transformation returns a NEW state — the caller persists it.
 */
@Serializable
data class ScoutState(
    val records: List<ScoutRecord> = emptyList(),
    /** The today pick: the paper keys picked for one date. `null` before the
     * first pick. */
    val today: TodayPick? = null,
    @Serializable(with = StateInstant::class)
    val lastRefreshAt: Instant? = null,
    /** Cached translations. */
    val translations: Map<String, String> = emptyMap(),
) {
    /** LATER records, most recently triaged first. */
    val laterRecords: List<ScoutRecord>
        get() = records.filter { it.triage == Triage.LATER }
            .sortedByDescending { it.triagedAt ?: Instant.MIN }

    /** Number of records that carry a triage. */
    val sortCount: Int
        get() = records.count { it.triage != null }

    /** Any paper that has never been displayed and is not triaged. */
    val hasUnshownPapers: Boolean
        get() = records.any { it.firstShownAt == null && it.triage == null }

    fun record(key: String): ScoutRecord? = records.firstOrNull { it.id == key }

    /** True once every key of the today pick has a triaged record; false without a
     * pick or with an empty one. */
    fun isTodayDone(): Boolean {
        val keys = today?.keys ?: return false
        // An empty pick is not done, although all() on an empty list would be true.
        return keys.isNotEmpty() &&
            keys.all { record(it)?.triage != null }
    }

    /**
     * Fold a fresh candidate snapshot into the store:
     *  - candidates without a key are skipped; the first candidate per key wins;
     *  - known paper → candidate refreshed, everything else preserved;
     *  - record the snapshot doesn't carry AND that was never shown and is
     *    untriaged → dropped;
     *  - record the snapshot doesn't carry but that HAS been shown or sorted
     *    → kept;
     *  - new key → record created, stamped with [now].
     */
    fun merge(candidates: List<Candidate>, now: Instant): ScoutState {
        // Keeps candidate order, and the first candidate per key wins.
        val incoming = LinkedHashMap<String, Candidate>()
        for (c in candidates) {
            val key = c.key ?: continue
            if (!incoming.containsKey(key)) incoming[key] = c
        }
        val merged = records.mapNotNull { r ->
            val fresh = incoming.remove(r.id)
            when {
                fresh != null -> r.copy(candidate = fresh)
                // An empty snapshot drops every record that was never shown and never sorted.
                r.firstShownAt == null && r.triage == null -> null  // retirement
                else -> r  // survives the API snapshot
            }
        }
        // Walking the candidates keeps snapshot order for new records; removing each key means a
        // duplicate candidate adds nothing.
        val added = candidates.mapNotNull { c ->
            val key = c.key ?: return@mapNotNull null
            if (incoming.containsKey(key)) ScoutRecord(candidate = incoming.remove(key)!!, foundAt = now, id = key) else null
        }
        // Existing records stay first and new ones follow; the refresh time is set even when
        // nothing changed.
        return copy(records = merged + added, lastRefreshAt = now)
    }

    /**
     * Today's pick: the EXISTING pick for [now]'s date if there is one, otherwise a
     * new pick from [DailyPick], whose records get `firstShownAt` stamped in the same
     * transformation. Returns the updated state and the picked keys — save the state
     * before showing the keys.
     */
    fun pickToday(now: Instant, zone: ZoneId, learning: DismissalLearning): Pair<ScoutState, List<String>> {
        val day = dayKey(now, zone)
        // A pick made earlier on the same day is returned unchanged, so repeated calls show the
        // same keys and stamp nothing.
        today?.takeIf { it.day == day }?.let { return this to it.keys }
        val keys = DailyPick.pick(records, learning)
        // Only the first showing is stamped, which also keeps these records from being dropped by
        // a later merge.
        val stamped = records.map { r ->
            if (r.id in keys && r.firstShownAt == null) r.copy(firstShownAt = now) else r
        }
        return copy(records = stamped, today = TodayPick(day, keys)) to keys
    }

    /** Sorting a paper: sets the triage and `triagedAt` of the record with [key]. */
    fun sort(key: String, triage: Triage, at: Instant): ScoutState = copy(
        records = records.map { r -> if (r.id == key) r.copy(triage = triage, triagedAt = at) else r },
    )

    /** Undo a sorting: clears the triage and `triagedAt` of the record with [key]. */
    fun unsort(key: String): ScoutState = copy(
        records = records.map { r ->
            if (r.id == key) r.copy(triage = null, triagedAt = null) else r
        },
    )

    /**
     * The day key changes at local midnight, so 23:30 UTC in a UTC+2 zone already falls on the
     * next date.
     */
    companion object {

        /** The day key: the date of [at] in [zone]. */
        fun dayKey(at: Instant, zone: ZoneId): String =
            at.atZone(zone).toLocalDate().toString()
    }
}
