package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * FollowUpBatch — ranked FollowUp records + cap + checkedAt.
 *
 * The first [cap] entries of [ranked] are exposed as [shown], the remainder as [more];
 * a negative cap is treated as zero.
 */
@Serializable
data class FollowUpBatch(
    @Serializable(with = InstantMillisSerializer::class) val checkedAt: Instant,
    val ranked: List<FollowUp>,
    val cap: Int,
) {
    /**
     * Getter only, so it is not serialized. With cap 3 and 5 ranked, the first 3 are shown.
     */
    val shown: List<FollowUp> get() = ranked.take(cap.coerceAtLeast(0))
    /**
     * Holds the remaining 2. A cap above ranked.size leaves this empty.
     */
    val more: List<FollowUp> get() = ranked.drop(cap.coerceAtLeast(0))
}
