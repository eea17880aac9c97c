package com.bradania.scout.core

// Release software refuses to run diagnostics aimed anywhere but the app's own TelemetryDeck
// organisation.
//
// The check is an exact digest, not a character-shape check: an allowlist of digests, which
// itself discloses nothing about the real organisation.
object TelemetryDeckAppIdGuard {

    // Digest of the app ID every signal from this app belongs to.
    const val EXPECTED_DIGEST =
        "9d20f20ba18444331d0ac0135d92a3232d8f95911e70c2ea44c417ae7e162866"

    // Digests of app IDs known to belong to other products.
    val OTHER_DIGESTS = listOf(
        "582a21398308b5658062a2781678142e94a618ce2cacc9845d2f30f34587638e",
        "61f941e3d4c0bde98de7d5540b773b9391f92c491bd921e1708a725c1502c980",
        "38eef6b5973ee4e5b51d999f694fe86e25eaa9f79d722b6c440e4533d1dc49f2",
        "2f77b65b610c80f11a690d107abf48046b6a0b4b921a41d6404b9b1c024f4ce4",
    )

    enum class Verdict { MISSING, EXPECTED, OTHER_PRODUCT, UNKNOWN }

    /**
     * A null ID, or one that validAppId rejects after normalizing, yields MISSING before any
     * digest is taken.
     */
    fun verdict(appId: String?): Verdict {
        val normalized = ObservabilityConfig.validAppId(appId?.let(::normalize))
            ?: return Verdict.MISSING
        return verdictOfDigest(digest(normalized))
    }

    /**
     * The comparison is exact on the text, so a digest differing only in letter case is UNKNOWN.
     */
    fun verdictOfDigest(digest: String): Verdict = when (digest) {
        EXPECTED_DIGEST -> Verdict.EXPECTED
        in OTHER_DIGESTS -> Verdict.OTHER_PRODUCT
        else -> Verdict.UNKNOWN
    }

    /**
     * MISSING and OTHER_PRODUCT never start, not even in debug builds.
     */
    fun mayStart(verdict: Verdict, isRelease: Boolean): Boolean = when (verdict) {
        Verdict.EXPECTED -> true
        Verdict.MISSING, Verdict.OTHER_PRODUCT -> false
        // Unknown IDs are only allowed outside release builds.
        Verdict.UNKNOWN -> !isRelease
    }

    /**
     * Example: " ab c\n" becomes "ABC". Normalizing twice gives the same result, so digest may
     * take raw or normalized IDs.
     */
    fun normalize(appId: String): String = appId.filterNot { it.isWhitespace() }.uppercase()

    // Digest of the normalized ID; the real ID never appears in this source.
    fun digest(appId: String): String = sha256(normalize(appId))
}
