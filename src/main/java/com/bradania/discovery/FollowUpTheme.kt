package com.bradania.discovery

/** A titled theme over a set of documents, with its notes. */
data class FollowUpTheme(val title: String, val documentIds: Set<String>, val notes: List<String>)
