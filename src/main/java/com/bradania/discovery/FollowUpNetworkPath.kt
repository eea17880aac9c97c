package com.bradania.discovery

/**
 * What the network looks like right now, as flags rather than a network type.
 *
 * A scan is allowed only on a satisfied path that is neither expensive nor constrained.
 */
data class FollowUpNetworkPath(
    val isSatisfied: Boolean,
    val isExpensive: Boolean,
    val isConstrained: Boolean,
) {
    /**
     * Satisfied alone is not enough: CELLULAR is satisfied but expensive, so it never allows a
     * scan.
     */
    val allowsScan: Boolean get() = isSatisfied && !isExpensive && !isConstrained

    companion object {
        val UNMETERED = FollowUpNetworkPath(isSatisfied = true, isExpensive = false, isConstrained = false)
        val CELLULAR = FollowUpNetworkPath(isSatisfied = true, isExpensive = true, isConstrained = false)
    }
}
