package com.bradania.scout.core

// Release builds only start crash reporting when the DSN points at the expected Sentry project.
// The project is recognised by digest, so this source names no host or project id.
object SentryDsnGuard {

    // SHA-256 of the "host/projectId" tail only — never the key that precedes the @.
    const val EXPECTED_PROJECT_DIGEST =
        "965823394789ea00352ea408dedabfdbaab437341862157a6917f4cf7120c4b3"

    fun project(dsn: String): String = dsn
        .filterNot { it.isWhitespace() }
        .replace(Regex("^[A-Za-z]+://"), "")   // https://, http://, sentry://, ...
        .replace(Regex("^[^@/]*@"), "")        // the public key, where one is present
        .replace(Regex("/+$"), "")
        .lowercase()                           // hosts are case-insensitive

    fun isScouts(dsn: String): Boolean = sha256(project(dsn)) == EXPECTED_PROJECT_DIGEST

    /**
     * Debug builds always may start, whatever the DSN. Release builds start only on a digest
     * match.
     */
    fun mayStart(dsn: String, isRelease: Boolean): Boolean = !isRelease || isScouts(dsn)
}
