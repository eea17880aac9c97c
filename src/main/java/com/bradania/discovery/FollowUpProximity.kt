package com.bradania.discovery

/**
 * Finds the library theme nearest to each follow-up candidate's abstract.
 *
 * It hands back named theme matches and nothing else.
 */
public interface FollowUpProximity {
    /** Whether candidates' abstracts should be gathered and passed to [nearestThemes]. */
    public val wantsAbstracts: Boolean

    /**
     * The nearest theme match for the given candidates. Candidates with no matching theme
     * are absent from the result.
     *
     * @param to  the follow-up candidates' abstracts.
     */
    public suspend fun nearestThemes(to: List<FollowUpAbstract>): Map<String, FollowUpThemeMatch>
}
