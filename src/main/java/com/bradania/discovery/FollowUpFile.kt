package com.bradania.discovery

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer

/**
 * A versioned JSON file, read whole by [load] and rewritten whole by [save].
 */
abstract class FollowUpFile<Content>(val file: File) {
    internal abstract val serializer: KSerializer<Content>
    internal abstract val currentVersion: Int
    internal abstract fun version(of: Content): Int
    internal abstract fun fresh(): Content

    /**
     * The file's content — or fresh, if there is none yet, the file does not
     * decode, or it is not this version.
     */
    fun load(): Content {
        val content =
            try {
                FollowUpJson.decode(serializer, file.readText())
            } catch (e: Exception) {
                return fresh()
            }
        return if (version(content) == currentVersion) content else fresh()
    }

    /** Replaces the file wholesale. */
    @Throws(IOException::class)
    fun save(state: Content) {
        val text = FollowUpJson.encode(serializer, state)
        val parent = file.absoluteFile.parentFile
        if (parent != null && !parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException("cannot make ${parent.name}")
        }
        // Write a temporary file beside the target and rename it over, so a
        // reader sees either the old file or the whole new one.
        val staged = File.createTempFile(".${file.name}.", ".tmp", parent)
        try {
            staged.writeText(text)
            try {
                Files.move(
                    staged.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (noAtomicMove: AtomicMoveNotSupportedException) {
                // Not every file system moves atomically; fall back to a plain replacing move.
                Files.move(
                    staged.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            staged.delete()
        }
    }
}
