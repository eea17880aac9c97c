/*
 * Turns an address string into a normalised form, or null when one of its parts is invalid. parse
 * splits off an optional scheme, then an authority after "//", which authority splits into user
 * info, host and port, sending non-bracketed hosts through regName. The remaining path, query and
 * fragment each go through encoded, each with its own set of extra allowed characters. Existing
 * %XX escapes are copied unchanged, and other disallowed characters become UTF-8 percent escapes.
 */
package com.bradania.discovery

import java.net.IDN
import kotlin.text.Charsets

/**
 * Normalises a user-typed address: the scheme is checked against the RFC 3986
 * grammar, the authority (user info, host, port) is validated, non-ASCII host
 * names are converted with [IDN.toASCII], and path, query and fragment are
 * percent-encoded where needed.
 */
object WebURL {

    /**
     * Percent-normalise [raw], or return null if it is null, empty or malformed.
     */
    fun parse(raw: String?): String? {
        if (raw.isNullOrEmpty()) return null

        val buf = StringBuilder(raw.length + 8)
        var rest = raw

        // A scheme is only present when the first ':' comes before any '/', '?' or '#'.
        val colon = rest.indexOf(':')
        val firstDelim = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        // For "mailto:a@b", colon is 6 and there is no delimiter, so "mailto" is taken as the
        // scheme; in "a/b:c" the colon (3) comes after '/' (1), so the whole input is treated as a
        // path.
        if (colon >= 0 && (firstDelim < 0 || colon < firstDelim)) {
            val scheme = rest.substring(0, colon)
            if (!SCHEME.matches(scheme)) return null
            buf.append(scheme).append(':')
            rest = rest.substring(colon + 1)
        }
        if (rest.startsWith("//")) {
            val authorityEnd = rest.indexOfAuthorityTerminator(2)
            buf.append("//")
            // A null from authority makes parse itself return null through the elvis.
            buf.append(authority(rest.substring(2, authorityEnd)) ?: return null)
            rest = rest.substring(authorityEnd)
        }

        // The fragment is cut off first, so a '?' inside it stays in the fragment: "p#f?x" gives
        // path "p", no query and fragment "f?x".
        val fragmentStart = rest.indexOf('#')
        val withoutFragment = if (fragmentStart >= 0) rest.substring(0, fragmentStart) else rest
        val queryStart = withoutFragment.indexOf('?')
        val path = if (queryStart >= 0) {
            withoutFragment.substring(0, queryStart)
        } else {
            withoutFragment
        }
        // The path also allows ':', '@' and '/', while the query and fragment additionally allow
        // '?'.
        buf.append(path.encoded(":@/"))
        if (queryStart >= 0) {
            buf.append('?').append(withoutFragment.substring(queryStart + 1).encoded(":@/?"))
        }
        if (fragmentStart >= 0) {
            buf.append('#').append(rest.substring(fragmentStart + 1).encoded(":@/?"))
        }
        return buf.toString()
    }

    // Index of the first '/', '?' or '#' at or after [from], or the length if there is none.
    private fun String.indexOfAuthorityTerminator(from: Int): Int {
        for (index in from until length) {
            if (this[index].isAuthorityTerminator()) return index
        }
        return length
    }

    private fun Char.isAuthorityTerminator() = this == '/' || this == '?' || this == '#'

    private fun authority(input: String): String? {
        // The last '@' is used, so earlier '@' signs stay in the user info and are escaped there:
        // "a@b@host" yields user info "a%40b@". With no '@', atSign is -1 and the whole input is
        // host and port.
        val atSign = input.lastIndexOf('@')
        val userInfo = if (atSign >= 0) {
            input.substring(0, atSign).encoded(":") + "@"
        } else {
            ""
        }
        val hostAndPort = input.substring(atSign + 1)
        val host: String
        val port: String?
        if (hostAndPort.startsWith("[")) {
            val end = hostAndPort.indexOf(']')
            if (end < 0) return null
            host = hostAndPort.substring(0, end + 1)
            val bracketed = host.substring(1, host.length - 1)
            // Only the character set inside the brackets is checked, not the address structure.
            if (bracketed.any { !it.isHexDigit() && it != ':' && it != '.' }) return null
            val remainder = hostAndPort.substring(end + 1)
            if (remainder.isNotEmpty() && !remainder.startsWith(":")) return null
            // A bare trailing ':' gives an empty port, which passes the digit check, so "[::1]:"
            // keeps its colon.
            port = remainder.takeIf { it.isNotEmpty() }?.substring(1)
        } else {
            // For "host:8080" this splits into host "host" and port "8080".
            val colon = hostAndPort.lastIndexOf(':')
            host = regName(if (colon >= 0) hostAndPort.substring(0, colon) else hostAndPort)
                ?: return null
            port = if (colon >= 0) hostAndPort.substring(colon + 1) else null
        }
        // Ports must be all digits; their numeric range is not checked.
        if (port != null && port.any { it !in '0'..'9' }) return null
        return "$userInfo$host${if (port != null) ":$port" else ""}"
    }

    // Converts non-ASCII host names to ASCII, then accepts only unreserved
    // characters, sub-delimiters and percent escapes.
    private fun regName(host: String): String? {
        // IDN conversion runs only when a character is outside ASCII, and its
        // IllegalArgumentException turns into null.
        val name = if (host.any { it.code >= 0x80 }) {
            try {
                IDN.toASCII(host, IDN.ALLOW_UNASSIGNED)
            } catch (_: IllegalArgumentException) {
                return null
            }
        } else {
            host
        }
        var index = 0
        while (index < name.length) {
            val character = name[index]
            if (Rfc3986.isUnreserved(character) || character in SUB_DELIMS) {
                index++
            } else if (character == '%' && isEscape(name, index)) {
                index += 3
            } else {
                return null
            }
        }
        return name
    }

    private fun String.encoded(extraAllowed: String): String {
        val buf = StringBuilder(length + 8)
        var index = 0
        while (index < length) {
            val character = this[index]
            // The code check sends every non-ASCII character to the encoding branch.
            if (character.code < 0x80 && (Rfc3986.isUnreserved(character) || character in SUB_DELIMS ||
                    character in extraAllowed)
            ) {
                buf.append(character)
                index++
            } else if (character == '%' && isEscape(this, index)) {
                buf.append(this, index, index + 3)
                index += 3
            } else {
                // codePointAt joins surrogate pairs, so one code point is encoded as a whole: 'é'
                // becomes "%C3%A9", and the index moves past both chars of a pair.
                val codePoint = codePointAt(index)
                for (byte in String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8)) {
                    buf.append('%')
                        .append(HEX[(byte.toInt() and 0xFF) shr 4])
                        .append(HEX[byte.toInt() and 0xF])
                }
                index += Character.charCount(codePoint)
            }
        }
        return buf.toString()
    }

    /**
     * Both hex digits must lie inside the string: in "a%4" at index 1, 3 < 3 fails.
     */
    private fun isEscape(value: String, index: Int): Boolean =
        index + 2 < value.length && value[index + 1].isHexDigit() && value[index + 2].isHexDigit()

    private fun Char.isHexDigit() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    /**
     * matches requires the whole scheme to fit, so an empty scheme as in ":x" is rejected.
     */
    private val SCHEME = Regex("[A-Za-z][A-Za-z0-9+.-]*")
    private const val SUB_DELIMS = "!\$&'()*+,;="
    /**
     * Escapes created here use uppercase hex, while copied escapes keep their original case.
     */
    private const val HEX = "0123456789ABCDEF"
}
