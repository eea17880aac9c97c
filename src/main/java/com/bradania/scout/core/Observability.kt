package com.bradania.scout.core

import java.security.MessageDigest

/**
 * SHA-256 of [text] (UTF-8) as a lowercase hex string.
 */
fun sha256(text: String): String {
    // Bytes are signed, and %x on a Byte adds 256 to negatives, so -1 prints as ff and the result
    // is always 64 characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}
