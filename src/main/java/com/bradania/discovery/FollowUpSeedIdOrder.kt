package com.bradania.discovery

/** Orders seeds by id, ascending. */
class FollowUpSeedIdOrder : Comparator<FollowUpSeed> {

    /**
     * Equal ids compare as zero, leaving no further tiebreak between such seeds.
     */
    override fun compare(a: FollowUpSeed, b: FollowUpSeed): Int = compareValues(a.id, b.id)

}
