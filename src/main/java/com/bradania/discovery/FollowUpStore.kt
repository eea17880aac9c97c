/*
 * Stores FollowUpState as JSON through the FollowUpFile base class. It supplies the state's
 * serializer, its current schema version, a way to read a decoded state's own version, and a new
 * empty state.
 */
package com.bradania.discovery

import java.io.File
import kotlinx.serialization.KSerializer

/**
 * The follow-up state, stored as `followups.json`.
 */
class FollowUpStore(file: File) : FollowUpFile<FollowUpState>(file) {
    override val serializer: KSerializer<FollowUpState> get() = FollowUpState.serializer()

    override val currentVersion: Int get() = FollowUpState.CURRENT_VERSION

    override fun version(of: FollowUpState): Int = of.version

    override fun fresh(): FollowUpState = FollowUpState()

    companion object {
        const val FILE_NAME = "followups.json"
    }
}
