package com.bradania.scout.core

import java.io.IOException

/**
 * The files the Bradania apps share: each reader's catalogue, and the files the apps read and
 * write by name.
 */
interface FamilyFiles {
    /** The text of [edition]'s catalogue; null when there is none. */
    fun catalogue(edition: String): String?

    /** The text of the file [name]; null when there is none. */
    fun read(name: String): String?

    /** Replace the file [name] with [text], whole. */
    @Throws(IOException::class)
    fun write(name: String, text: String)
}
