package com.github.kr328.clash.util

/**
 * One mode switch at a time, in order: stop the VPN, stop the tunnel, wait until it is stopped,
 * apply the mode, keep it. A step that throws ends the switch there.
 */
class FeatureModeTransition {
    @Volatile
    var busy = false
        private set

    suspend fun switchTo(
        enabled: Boolean,
        stopVpn: suspend () -> Unit,
        stopTun: suspend () -> Unit,
        awaitStopped: suspend () -> Unit,
        apply: suspend (Boolean) -> Unit,
        commit: suspend (Boolean) -> Unit,
    ) {
        if (busy) return
        busy = true
        try {
            stopVpn()
            stopTun()
            awaitStopped()
            apply(enabled)
            commit(enabled)
        } finally {
            busy = false
        }
    }
}
