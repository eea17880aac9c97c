package com.bradania.scout.core

/** Client identity; [header] renders it as "platform/version (build)". */
data class ClientInfo(val os: String, val version: String, val build: String, val arch: String = "") {
    val header: String get() = "${AppUpdate.platform(os)}/$version ($build)"

    companion object {
        /** Maps an OS name to "macos", "windows" or "linux". */
        fun desktopOs(osName: String): String {
            val s = osName.lowercase()
            // Any unmatched name, even an empty one, becomes linux.
            return when {
                // Must precede the "win" check, since "darwin" contains "win" and would map to
                // windows.
                s.contains("mac") || s.contains("darwin") -> "macos"
                s.contains("win") -> "windows"
                else -> "linux"
            }
        }
    }
}
