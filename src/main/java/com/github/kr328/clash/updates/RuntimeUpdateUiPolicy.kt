/*
 * Suspends until runtime-update UI may proceed: with encryptedEnabled false it only checks for
 * cancellation; otherwise it polls isStarting every 200 ms until it is false, checking for
 * cancellation each round.
 */
package com.github.kr328.clash.updates

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun awaitRuntimeUpdateUiTurn(
    encryptedEnabled: Boolean,
    isStarting: () -> Boolean,
    delay: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
) {
    if (!encryptedEnabled) {
        currentCoroutineContext().ensureActive()
        return
    }
    while (isStarting()) {
        currentCoroutineContext().ensureActive()
        delay(200L)
    }
    currentCoroutineContext().ensureActive()
}
