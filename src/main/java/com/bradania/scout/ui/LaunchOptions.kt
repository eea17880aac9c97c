package com.bradania.scout.ui

/**
 * Platform launch options: what a launch switches. Every option is off by
 * default.
 */
data class LaunchOptions(
    val reset: Boolean = false,
    /** Launch with the demo family. */
    val demo: Boolean = false,
    /** Launch with the fixture state. */
    val fixture: Boolean = false,
    /** Skip the welcome screen. */
    val skipWelcome: Boolean = false,
    /** The scene to start in, if any. */
    val scene: StoreScene? = null,
) {
    companion object {
        /**
         * Shared all-off instance, equal to LaunchOptions() because this is a data class.
         * Platform.launch returns it by default.
         */
        val NONE = LaunchOptions()
    }
}
