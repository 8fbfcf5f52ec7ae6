/*
 * Runs at most one retry worker, which calls firstAttempt once and then polls readStatus after
 * waits of 1, 2, 4 and 8 seconds until it returns true. Each start call is a readiness signal that
 * may cut a pending wait short through a conflated channel. While a worker runs, start only gives
 * that signal.
 */
package com.github.kr328.clash.servers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class OtherFeatureReadRecovery(private val scope: CoroutineScope) {
    private var job: Job? = null
    private var generation = 0L
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Counts start calls; the worker compares it with its own snapshot to notice new signals.
     */
    private var readiness = 0L
    /**
     * Returns when ready yields a token or after timeout milliseconds, whichever comes first; the
     * null from a timeout is discarded.
     */
    val awaitRetry: suspend (Long, ReceiveChannel<Unit>) -> Unit = { timeout, ready ->
        withTimeoutOrNull(timeout) { ready.receive() }
    }

    fun start(
        firstAttempt: suspend () -> Boolean,
        readStatus: suspend () -> Boolean,
        onWaiting: (Long, Int) -> Unit,
        onExhausted: () -> Unit,
        onFinished: () -> Unit,
    ) {
        readiness++
        if (wake.tryReceive().isFailure && !wake.isClosedForReceive)
            wake.trySend(Unit)
        // A call made while a worker exists never launches a second one.
        if (job != null) return
        // A new worker starts without a token left from earlier calls.
        wake.tryReceive()
        val current = ++generation
        // Started only once recorded, so a worker that ends at once still clears job.
        val worker = scope.launch(start = CoroutineStart.LAZY) {
            try {
                var cycleReadiness = readiness
                if (firstAttempt()) return@launch
                val delays = longArrayOf(1000, 2000, 4000, 8000)
                var index = 0
                // Retry with growing delays; the schedule restarts whenever readiness changes.
                while (true) {
                    ensureActive()
                    if (readiness != cycleReadiness) {
                        cycleReadiness = readiness
                        index = 0
                    }
                    if (index == delays.size) {
                        onExhausted()
                        return@launch
                    }
                    onWaiting(delays[index], index + 1)
                    awaitRetry(delays[index], wake)
                    ensureActive()
                    // Example: a start during the 4000 ms wait resets index to 0, and the
                    // increment makes it 1, so a failed readStatus leads to a 2000 ms wait
                    // reported as attempt 2.
                    if (readiness != cycleReadiness) {
                        cycleReadiness = readiness
                        index = 0
                    }
                    index++
                    if (readStatus()) return@launch
                }
            } finally {
                // Runs on success, exhaustion or cancellation alike, so job is cleared and
                // onFinished fires whichever way the worker ends.
                if (generation == current) {
                    job = null
                    onFinished()
                }
            }
        }
        job = worker
        worker.start()
    }
}
