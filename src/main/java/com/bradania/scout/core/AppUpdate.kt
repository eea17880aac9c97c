package com.bradania.scout.core

import java.io.IOException
import java.net.URI

/**
 * Desktop update endpoint and platform keys.
 */
object AppUpdate {
    const val PACKAGE = "com.example.scout"
    const val BRADANIA = "https://vendor.example"

    /** Prefix of the website's download pages. */
    private const val DOWNLOAD = "$BRADANIA/download/"

    const val PLAY = "https://play.google.com/store/apps/details?id=$PACKAGE"
    const val LINUX_DOWNLOAD = "${DOWNLOAD}linux/scout"
    const val ANDROID_DOWNLOAD = "${DOWNLOAD}android/scout"
    const val WINDOWS_DOWNLOAD = "${DOWNLOAD}windows/scout"
    const val MAC_DOWNLOAD = "${DOWNLOAD}mac/scout"
    const val MAC_INTEL_DOWNLOAD = "${DOWNLOAD}mac/scout/intel"

    /**
     * For example, platform("linux") gives "scout-linux".
     */
    fun platform(os: String): String = "scout-$os"

    /** The update-server endpoint under an API base, trailing slash tolerated. */
    fun endpoint(apiBase: String): String = "${apiBase.trimEnd('/')}/api/app-update"

    /**
     * The website's download page for this install: Intel Mac gets the Intel download,
     * other Macs the default one. Android keeps Play; an unknown platform gets the
     * website's root.
     */
    fun storeUrl(os: String, arch: String = ""): String =
        when (os) {
            "android" -> PLAY
            "windows" -> WINDOWS_DOWNLOAD
            "macos" -> if (arch == "x86_64" || arch == "amd64") MAC_INTEL_DOWNLOAD else MAC_DOWNLOAD
            "linux" -> LINUX_DOWNLOAD
            else -> "$BRADANIA/"
        }

    /**
     * The link to open for an update. A supplied url may override it, but only with an
     * allowed destination for this platform; a rejected override falls back to the
     * website's download page. A sideloaded android opens its own website download page
     * instead of Play.
     */
    fun target(url: String?, os: String, sideload: Boolean, arch: String = ""): String {
        // A null url, or one the allow-list rejects, falls back to the platform's download page
        // and is never opened.
        val resolved = if (url == null || !opens(url, os, sideload)) storeUrl(os, arch) else url
        // A sideloaded android has its own website APK download that replaces the Play link.
        // This runs after resolution, so a Play link becomes the APK page whether it came from
        // storeUrl or from an accepted override.
        return if (sideload && isPlay(resolved)) ANDROID_DOWNLOAD else resolved
    }

    /**
     * Whether a supplied install link may open: the Play listing on Android (on a
     * sideloaded android also a https page on the own website), a https page on the own
     * website on desktop.
     */
    fun opens(url: String, os: String, sideload: Boolean): Boolean =
        if (os == "android") isPlay(url) || (sideload && isHttpsOn(url, "vendor.example"))
        else isHttpsOn(url, "vendor.example")

    private fun isPlay(url: String): Boolean {
        val u = parse(url) ?: return false
        // A market link counts as Play by its scheme alone. Any other form must be https on
        // play.google.com.
        return u.scheme.equals("market", true) || isHttpsOn(url, "play.google.com")
    }

    private fun isHttpsOn(
        url: String,
        host: String,
    ): Boolean {
        val u = parse(url) ?: return false
        // The host must match exactly, ignoring case, with no user info and no explicit port. An
        // explicit :443 or a subdomain is rejected.
        return u.scheme.equals("https", true) &&
            u.rawUserInfo == null &&
            u.port == -1 &&
            u.host.equals(
                host,
                true,
            )
    }

    /** Strict URI: null for any whitespace or a malformed URI. */
    private fun parse(url: String): URI? =
        if (url.any { it.isWhitespace() }) {
            null
        } else {
            // URI throws on malformed syntax. runCatching maps that to null, so the checks answer
            // false instead of throwing.
            runCatching { URI(url) }.getOrNull()
        }

    fun source(
        http: Http,
        endpoint: String,
        client: ClientInfo,
    ): suspend () -> String? =
        suspend {
            try {
                val response =
                    http.send(
                        "GET",
                        endpoint,
                        mapOf(
                            "Accept" to "application/json",
                            "X-Bradania-Client" to client.header,
                        ),
                    )
                // Only status 200 yields a body. Any other status, including other 2xx codes,
                // gives null.
                if (response.status == 200) response.body.decodeToString() else null
            } catch (e: IOException) {
                // Only IOException is swallowed. Other exceptions, including coroutine
                // cancellation, still reach the caller.
                null
            }
        }
}
