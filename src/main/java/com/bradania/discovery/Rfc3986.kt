package com.bradania.discovery

/**
 * Percent-encodes per RFC 3986 with the unreserved set
 * `A-Z a-z 0-9 - . _ ~`. Every other byte of the UTF-8 source becomes
 * uppercase `%XX`; space never becomes `+`.
 */
object Rfc3986 {
    fun encoded(value: String): String {
        val result = StringBuilder(value.length + 16)
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            val code = byte.toInt() and 0xFF
            val ch = code.toChar()
            if (code < 0x80 && isUnreserved(ch)) {
                result.append(ch)
            } else {
                result.append('%')
                result.append(HEX[code shr 4])
                result.append(HEX[code and 0x0F])
            }
        }
        return result.toString()
    }

    fun isUnreserved(c: Char): Boolean = when (c) {
        in 'A'..'Z', in 'a'..'z', in '0'..'9', '-', '.', '_', '~' -> true
        else -> false
    }

    private const val HEX = "0123456789ABCDEF"
}
