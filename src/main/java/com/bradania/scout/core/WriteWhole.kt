package com.bradania.scout.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Write [text] as the whole of [file], creating its parent folders. The text goes to a temporary
 * file in the same folder first, then replaces [file] in one rename, so a reader sees either the
 * old file or the new one, never part of it.
 */
@Throws(IOException::class)
fun writeWhole(file: File, text: String) {
    val folder = file.absoluteFile.parentFile
    // A folder that could not be made fails the write at the temporary file.
    folder.mkdirs()
    val temp = File.createTempFile(".${file.name}.", ".tmp", folder)
    try {
        temp.writeText(text)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
    } catch (e: Throwable) {
        // The temporary file never outlives a failed write.
        temp.delete()
        throw e
    }
}
