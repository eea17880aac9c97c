package com.bradania.discovery

// Character classes matching `Foundation.CharacterSet.whitespacesAndNewlines`
// and `.whitespaces`, used instead of the JVM's `String.trim()` /
// `Char.isWhitespace()`.

/** True iff this character is in `Foundation.CharacterSet.whitespaces`. */
val Char.isSwiftWhitespace: Boolean
    get() = (this == '\t' || Character.getType(this) == Character.SPACE_SEPARATOR.toInt())

/** True iff this character is in
 * `Foundation.CharacterSet.whitespacesAndNewlines`. */
val Char.isSwiftWhitespaceOrNewline: Boolean
    get() = when {
        isSwiftWhitespace -> true
        this in '\n'..'\r' -> true
        this == '\u0085' -> true
        Character.getType(this) == Character.LINE_SEPARATOR.toInt() -> true
        Character.getType(this) == Character.PARAGRAPH_SEPARATOR.toInt() -> true
        else -> false
    }

/** Trims `Foundation.CharacterSet.whitespacesAndNewlines` from both
 * ends. */
fun String.trimmingWhitespacesAndNewlines(): String {
    var start = 0
    var end = length
    while (start < end && this[start].isSwiftWhitespaceOrNewline) start++
    while (end > start && this[end - 1].isSwiftWhitespaceOrNewline) end--
    return substring(start, end)
}

/** Trims `Foundation.CharacterSet.whitespaces` from both ends. */
fun String.trimmingWhitespaces(): String {
    var start = 0
    var end = length
    while (start < end && this[start].isSwiftWhitespace) start++
    while (end > start && this[end - 1].isSwiftWhitespace) end--
    return substring(start, end)
}
