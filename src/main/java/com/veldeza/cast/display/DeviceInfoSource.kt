/*
 * Turns the activity's deviceInfo call into a function value that asks the activity again on each
 * invoke.
 */
package com.veldeza.cast.display

/** `() -> DeviceInfo` form of [CastDisplayActivity.deviceInfo]. */
internal class DeviceInfoSource(private val activity: CastDisplayActivity): () -> ShellBridge.DeviceInfo {
    override fun invoke() = activity.deviceInfo()
}
