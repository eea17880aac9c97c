package com.bradania.scout.core

/**
 * The verdict on the installed app against the update document: below the minimum the app
 * must update, below the latest an update is offered.
 */
object AppUpdatePolicy {
    enum class Kind { NONE, AVAILABLE, REQUIRED }

    /** What to tell the user: the [kind], the [version] offered and the [url] to get it from. */
    data class Decision(val kind: Kind, val version: String? = null, val url: String? = null) {
        companion object {
            /** Nothing to tell. */
            val NONE = Decision(Kind.NONE)
        }
    }

    /**
     * A bound the document leaves out, or a build the install does not know, never counts as
     * being below it. Versions compare by [AppUpdateInfo.compareVersions].
     */
    fun decide(info: AppUpdateInfo, installedVersion: String, build: Int?): Decision {
        val required = below(installedVersion, info.minimumVersion) || below(build, info.minimumBuild)
        val available = below(installedVersion, info.latestVersion) || below(build, info.latestBuild)
        return when {
            required -> Decision(Kind.REQUIRED, info.latestVersion ?: info.minimumVersion, info.url)
            available -> Decision(Kind.AVAILABLE, info.latestVersion, info.url)
            else -> Decision.NONE
        }
    }

    private fun below(installed: String, bound: String?): Boolean =
        bound != null && AppUpdateInfo.compareVersions(installed, bound) < 0

    private fun below(installed: Int?, bound: Int?): Boolean =
        installed != null && bound != null && installed < bound
}
