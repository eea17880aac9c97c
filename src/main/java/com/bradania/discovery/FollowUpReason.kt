package com.bradania.discovery

/**
 * Why a follow-up is suggested, attached to it rather than written into a sentence.
 */
public sealed class FollowUpReason {
    /**
     * The first paper the candidate cites, with what the reader's ink says about it.
     */
    public data class Cites(val paper: FollowUpCitedPaper, val detail: CitedDetail) : FollowUpReason()

    /**
     * Further cited papers the reason does not name. Counted, never listed.
     */
    public data class AlsoCites(val count: Int) : FollowUpReason()

    /**
     * What the cited paper carries of the reader's ink: annotations when it has any,
     * otherwise handwritten pages, otherwise nothing.
     */
    public sealed class CitedDetail {
        public data class Annotations(val count: Int) : CitedDetail()
        public data class Handwriting(val pages: Int) : CitedDetail()
        public data object None : CitedDetail()
    }

    /**
     * The named theme the candidate sits nearest.
     */
    public data class NearTheme(public val theme: String) : FollowUpReason()

    public companion object {
        /**
         * The reasons one candidate gives, in order: the first cited paper, a count of the
         * other cited papers, then the nearest theme.
         */
        public fun reasons(followUp: FollowUp): List<FollowUpReason> {
            val list = ArrayList<FollowUpReason>()
            // With no cited papers, neither Cites nor AlsoCites is added, so the list may hold
            // only a theme or be empty.
            val paper = followUp.cites.firstOrNull()
            if (paper != null) {
                list.add(Cites(paper, detail(of = paper)))
                // Three cited papers give Cites(first) plus AlsoCites(2); AlsoCites never carries
                // zero.
                if (followUp.cites.size > 1) list.add(AlsoCites(followUp.cites.size - 1))
            }
            // A null match or an empty theme name adds no reason.
            followUp.nearestTheme?.theme?.takeIf { it.isNotEmpty() }?.let { list.add(NearTheme(it)) }
            return list
        }

        /**
         * Annotations take precedence: pages are reported only when there are no annotations, and
         * zero or negative counts both fall to None.
         */
        public fun detail(of: FollowUpCitedPaper): CitedDetail = when {
            of.annotationCount > 0 -> CitedDetail.Annotations(of.annotationCount)
            of.inkPageCount > 0 -> CitedDetail.Handwriting(of.inkPageCount)
            else -> CitedDetail.None
        }
    }
}
