package com.bradania.discovery

/**
 * Stable merge sort by [precedes]: an element moves ahead of an earlier one only when it
 * strictly precedes it.
 */
public fun <T> List<T>.sortedByOrder(precedes: (T, T) -> Boolean): List<T> {
    // A new list is returned even for zero or one element.
    if (size < 2) return toList()
    val half = size / 2
    val left = subList(0, half).sortedByOrder(precedes)
    val right = subList(half, size).sortedByOrder(precedes)
    val out = ArrayList<T>(size)
    var i = 0
    var j = 0
    while (i < left.size && j < right.size) {
        // Left wins ties, so equal elements keep their input order; for example, with ids equal,
        // the earlier candidate stays first.
        if (precedes(right[j], left[i])) out += right[j++] else out += left[i++]
    }
    while (i < left.size) out += left[i++]
    while (j < right.size) out += right[j++]
    return out
}
