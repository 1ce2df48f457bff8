/*
 * Turns currentDisplayStatus into a function value; each invoke asks the activity again and
 * nothing is cached.
 */
package com.veldeza.cast.display

import com.veldeza.cast.agent.DisplayStatus

/** `() -> DisplayStatus` form of [CastDisplayActivity.currentDisplayStatus]. */
internal class DisplayStatusSource(private val activity: CastDisplayActivity): () -> DisplayStatus {
    override fun invoke() = activity.currentDisplayStatus()
}
