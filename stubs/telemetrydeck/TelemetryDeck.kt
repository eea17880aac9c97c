// Stands in for the TelemetryDeck Android SDK (com.telemetrydeck:kotlin-sdk), which is not served
// here. Only the members AndroidTelemetryDeck calls; instead of sending signals to TelemetryDeck's
// ingest server it keeps them in memory, where a test can read them.
package com.telemetrydeck.sdk

import android.content.Context

/** The SDK's entry point: started once with a [Builder], then sends signals until stopped. */
object TelemetryDeck {
    /** One signal as the SDK would send it. */
    data class Signal(
        val appID: String,
        val clientUser: String,
        val type: String,
        val payload: Map<String, String>,
        val floatValue: Double?,
        val isTestMode: Boolean,
    )

    /** The configuration of a started SDK; null while it is not running. */
    @Volatile
    var running: Builder? = null
        private set

    private val sent = mutableListOf<Signal>()

    /** Every signal sent since the process started, oldest first. */
    val signals: List<Signal> get() = synchronized(sent) { sent.toList() }

    /** Starts the SDK with [builder]'s settings; a running SDK takes the new ones. */
    fun start(context: Context, builder: Builder) {
        requireNotNull(builder.appID) { "TelemetryDeck needs an app ID" }
        running = builder
    }

    fun stop() {
        running = null
    }

    /**
     * Sends one signal for [customUserID], or the default user. Ignored while the SDK is not
     * running.
     */
    fun signal(signalName: String, params: Map<String, String>, floatValue: Double?, customUserID: String?) {
        val config = running ?: return
        val signal = Signal(
            appID = config.appID ?: return,
            clientUser = customUserID ?: config.defaultUser ?: "",
            type = signalName,
            payload = params,
            floatValue = floatValue,
            isTestMode = config.testMode,
        )
        synchronized(sent) { sent += signal }
    }

    /** The SDK's settings. */
    class Builder {
        var appID: String? = null
            private set
        var defaultUser: String? = null
            private set
        var inMemoryOnly: Boolean = false
            private set
        var testMode: Boolean = false
            private set
        var showDebugLogs: Boolean = false
            private set

        fun appID(id: String) = apply { appID = id }
        fun defaultUser(user: String) = apply { defaultUser = user }
        fun inMemoryOnly(value: Boolean) = apply { inMemoryOnly = value }
        fun testMode(value: Boolean) = apply { testMode = value }
        fun showDebugLogs(value: Boolean) = apply { showDebugLogs = value }
    }
}
