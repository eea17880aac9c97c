/*
 * Ties FollowUpScreenState to the generic FollowUpFile base by supplying its serializer, a version
 * reader, a fresh default state and the current schema version.
 */
package com.bradania.discovery

import java.io.File

/**
 * Persists the follow-up screen state.
 */
class FollowUpScreenStore(file: File) : FollowUpFile<FollowUpScreenState>(file) {
    override val serializer = FollowUpScreenState.serializer()
    override fun version(of: FollowUpScreenState) = of.version
    /**
     * Built entirely from the constructor's default arguments.
     */
    override fun fresh() = FollowUpScreenState()
    override val currentVersion get() = FollowUpScreenState.CURRENT_VERSION

    companion object {
        const val FILE_NAME = "followups-screen.json"
    }
}
