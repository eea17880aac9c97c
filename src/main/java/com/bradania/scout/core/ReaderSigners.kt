package com.bradania.scout.core

/**
 * Signing-certificate SHA-256 fingerprints accepted for each reader's
 * provider (certificate equality; package-name equality alone is spoofable).
 */
object ReaderSigners {

    val PINNED: Map<ReaderApp, Set<String>> = mapOf(
        ReaderApp.ZOTERO to setOf(
            "8fe9c08b3a058ce47bb8f08ddfbbb68b73d01a21f7ac5da7f147a74ae45c48f2",
            "b6f7bb3efb5783ccd17371989b85c4f37e709f6cfbf1ba0e138588d6b862c4e4",
        ),
        ReaderApp.MENDELEY to setOf(
            "a702021dfe07ba3c9726b0eea0f53de47c93ac8df7d5c2956f6d738453495133",
            "08d96898bd423c082449c162e5ed0684a6d6da645c2eb6943bd6783e3abed4ed",
        ),
    )

    /**
     * Hex → digest bytes for the signing-digest compare. A malformed entry
     * decodes to null and is dropped at the call site (fail closed).
     */
    fun bytes(hex: String): ByteArray? {
        // Colon-separated or spaced fingerprints are accepted; 64 hex digits make the 32-byte
        // SHA-256.
        val clean = hex.replace(":", "").replace(" ", "").lowercase()
        if (clean.length != 64 || clean.any { it !in "0123456789abcdef" }) return null
        // Each pair becomes one byte, e.g. "8f" → 143 → -113 as a signed Byte.
        return ByteArray(32) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Trusts the provider only when its package is this reader's package, a
     * pin exists for the reader, and [signedWith] confirms one of the pinned
     * digests. A check that throws counts as no match.
     */
    fun trustsProvider(
        app: ReaderApp,
        providerPackage: String?,
        signedWith: (pkg: String, digest: ByteArray) -> Boolean,
    ): Boolean {
        // A null provider package never matches.
        if (providerPackage != app.androidPackage) return false // package matches THIS app
        val digests = PINNED[app].orEmpty().mapNotNull { bytes(it) }
        if (digests.isEmpty()) return false // no explicit pin
        // One confirmed pinned digest is enough; an exception from the check counts as false.
        return digests.any { runCatching { signedWith(providerPackage, it) }.getOrDefault(false) }
    }
}
