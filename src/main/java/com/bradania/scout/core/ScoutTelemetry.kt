package com.bradania.scout.core

/**
 * Scout's signal set, behind the family-wide gate. The sink is injectable and may be `null`,
 * in which case nothing is sent.
 */
class ScoutTelemetry(
    private val sink: TelemetrySink?,
    appId: String?,
    private val isRelease: Boolean,
    private val sendingEnabled: Boolean,
    private val user: () -> String,
) {
    /** The validated AppId, or null when it is invalid or the guard forbids starting with it. */
    val appId: String? =
        ObservabilityConfig.validAppId(appId)?.takeIf {
            // An id that passes validation is still dropped when the guard forbids starting with
            // it for this build type.
            TelemetryDeckAppIdGuard.mayStart(TelemetryDeckAppIdGuard.verdict(it), isRelease)
        }

    /**
     * Volatile because signal() reads this without holding the lock that apply() takes.
     */
    @Volatile
    var running: Boolean = false
        private set

    /** Reconcile with the desired decision (gate ∧ consent ∧ welcome-seen). Idempotent. */
    @Synchronized
    fun apply(allowed: Boolean) {
        val id = appId
        val sink = this.sink
        if (allowed && sendingEnabled && id != null && sink != null) {
            if (!running) {
                runCatching {
                    // The second argument is true for non-release builds. running is set only if
                    // start returns normally, so a failed start is retried on the next
                    // apply(true).
                    sink.start(id, !isRelease, user())
                    running = true
                }
            }
        } else if (running) {
            // A throwing stop is ignored and running is still cleared, so signals stop either way.
            runCatching { sink?.stop() }
            running = false
        }
    }

    // ── Signals: counts, booleans and enum wire values only. ──
    fun launched() = signal("launched")

    fun todayShown(count: Int) = signal("today.shown", mapOf("count" to count.toString()))

    fun triaged(triage: Triage) = signal("triaged", mapOf("kind" to triage.wire))

    fun readTapped(inLibrary: Boolean) = signal(
        "read.tapped",
        mapOf("inLibrary" to if (inLibrary) "true" else "false"),
    )

    fun handoffMissing() = signal("handoff.missing")

    fun sampleStarted() = signal("sample.started")

    fun surveyAnswered(answer: SurveyAnswer) =
        signal("survey.answered", mapOf("answer" to answer.wire))

    private fun signal(name: String, parameters: Map<String, String> = emptyMap()) {
        if (!running) return   // nothing leaves before apply() has confirmed the gate
        // Names are sent prefixed, e.g. "triaged" goes out as "Scout.triaged".
        runCatching { sink?.signal("$PREFIX$name", parameters) }
    }

    companion object {
        const val PREFIX = "Scout."

        /**
         * The single decision every send site consults: sending enabled AND the opt-in switch AND
         * this device's welcome-seen bit.
         */
        fun sharingAllowed(sendingEnabled: Boolean, switchOn: Boolean, welcomeSeen: Boolean): Boolean =
            sendingEnabled && switchOn && welcomeSeen
    }
}
