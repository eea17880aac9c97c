package com.bradania.scout.core

// Encapsulated here so the rest of the app depends on no observability vendor's types.
interface TelemetrySink {
    fun start(appId: String, testMode: Boolean, user: String)
    /**
     * Parameters carry only strings, so callers convert other values first.
     */
    fun signal(name: String, parameters: Map<String, String>)
    fun stop()
}
