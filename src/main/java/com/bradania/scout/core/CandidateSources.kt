package com.bradania.scout.core

/**
 * Stateless; each make call builds a fresh source rather than reusing one.
 */
object CandidateSources {
    /**
     * Choose the source for a run: the offline fixture in fixture mode, which never touches the
     * engine, otherwise [engine]. The engine is lazy so it is only built when fixture mode is off.
     */
    fun make(fixture: Boolean, engine: () -> CandidateSource): CandidateSource =
        if (fixture) FixtureCandidateSource() else engine()
}
