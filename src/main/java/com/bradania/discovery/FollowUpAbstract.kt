package com.bradania.discovery

/**
 * The abstract [text] of the work identified by [workId].
 */
data class FollowUpAbstract(val workId: String, val text: String)
