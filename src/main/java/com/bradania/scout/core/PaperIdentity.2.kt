package com.bradania.scout.core

/** Trims leading and trailing whitespace, including Unicode space characters. */
fun String.trimWhite(): String {
    var a = 0
    var b = length
    // Stops at the first non-space character, so an all-space string yields an empty result.
    while (a < b && (this[a].isWhitespace() || Character.isSpaceChar(this[a]))) a++
    while (b > a && (this[b - 1].isWhitespace() || Character.isSpaceChar(this[b - 1]))) b--
    return substring(a, b)
}

/** Trims leading and trailing tabs and space separators only. */
fun String.trimSpaces(): String {
    var a = 0
    var b = length
    // Only tabs and space separators are stripped, so newlines and other control characters at the
    // ends stay.
    while (a < b && (this[a] == '\t' || this[a].category == CharCategory.SPACE_SEPARATOR)) a++
    while (b > a && (this[b - 1] == '\t' || this[b - 1].category == CharCategory.SPACE_SEPARATOR)) b--
    return substring(a, b)
}
