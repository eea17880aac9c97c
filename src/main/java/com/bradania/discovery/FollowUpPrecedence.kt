package com.bradania.discovery

/** Bound reference to [FollowUpRanking.precedes] on the given ranking. */
internal class FollowUpPrecedence(

    private val ranking: FollowUpRanking,

) : (FollowUp, FollowUp) -> Boolean {

    /**
     * Arguments pass through unswapped, so true means first ranks ahead of second.
     */
    override fun invoke(first: FollowUp, second: FollowUp): Boolean = ranking.precedes(first, second)

}
