/*
 * Runs update checks for registered owners so that at most one check coroutine is in flight at a
 * time. Registering with started immediately requests an automatic check, and stopped unregisters
 * the owner and cancels its in-flight check. While a live check runs, requests return BUSY; behind
 * a cancelled check they wait in a single pending slot. When a check completes, the pending
 * request starts if its owner remains; otherwise a timer waits intervalMillis and then requests a
 * check for the most recently registered owner.
 */
package com.github.kr328.clash.updates

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class ForegroundRuntimeUpdateScheduler(
    private val scope: CoroutineScope,
    private val intervalMillis: Long = 5 * 60 * 1000L,
    private val wait: suspend (Long) -> Unit = { delay(it) },
    private val onUnexpectedFailure: (Exception) -> Unit = {},
) {
    // QUEUED means stored as pending behind a cancelled flight; INACTIVE means the key is not
    // registered.
    enum class RequestResult {
        STARTED,
        BUSY,
        QUEUED,
        INACTIVE,
    }

    class Request internal constructor(val manual: Boolean) {
        private var cancellationHook: (() -> Unit)? = null
        var isCancelled: Boolean = false
            private set

        /**
         * Only one hook is kept, and registering after cancellation runs it at once so it still
         * fires.
         */
        fun onCancel(hook: () -> Unit) {
            cancellationHook = hook
            if (isCancelled) hook()
        }

        internal fun cancel() {
            if (isCancelled) return
            isCancelled = true
            cancellationHook?.invoke()
        }

        /**
         * Dropping the hook means a cancel after completion invokes nothing.
         */
        internal fun finish() {
            cancellationHook = null
        }
    }

    class Owner(
        val key: Any,
        val check: suspend (Request) -> Unit,
    )

    private data class Pending(
        val key: Any,
        val manual: Boolean,
    )

    private class Timer {
        lateinit var job: Job
    }

    private class Flight(
        val owner: Owner,
        val request: Request,
    ) {
        lateinit var job: Job
    }

    // Insertion order matters because the last key is the fallback owner for timer and handover
    // checks.
    private val owners = linkedMapOf<Any, Owner>()
    private var pending: Pending? = null
    private var flight: Flight? = null
    private var timer: Timer? = null

    init {
        require(intervalMillis > 0)
    }

    internal val hasTimer: Boolean
        get() = timer != null

    internal val ownerCount: Int
        get() = owners.size

    val isChecking: Boolean
        get() = flight != null

    fun isStarted(key: Any): Boolean {
        return owners.containsKey(key)
    }

    fun request(
        key: Any,
        manual: Boolean,
    ): RequestResult {
        val owner = owners[key] ?: return RequestResult.INACTIVE

        flight?.also {
            // Only a flight whose request or job is already cancelled can be superseded by a
            // queued request.
            if (!it.request.isCancelled && !it.job.isCancelled) return RequestResult.BUSY

            val previous = pending
            // An automatic request never replaces a queued manual one; e.g. pending manual, then
            // automatic arrives: the manual request stays.
            if (manual || previous == null || !previous.manual) {
                pending = Pending(key, manual)
            }
            return RequestResult.QUEUED
        }

        begin(owner, manual)
        return RequestResult.STARTED
    }

    fun started(
        key: Any,
        check: suspend (Request) -> Unit,
    ) {
        // Duplicate registration is ignored, keeping the first check lambda.
        if (owners.containsKey(key)) return

        owners[key] = Owner(key, check)
        request(key, manual = false)
    }

    fun stopped(key: Any) {
        if (owners.remove(key) == null) return
        if (pending?.key == key) pending = null
        if (owners.isEmpty()) cancelTimer()

        val current = flight
        // Hand the next check to a remaining owner once the current flight ends
        if (
            current != null &&
            pending == null &&
            (
                current.owner.key == key ||
                    current.request.isCancelled ||
                    current.job.isCancelled
                )
        ) {
            // E.g. owners A,B with A's check running: stopping A queues B so it runs once A's job
            // completes.
            owners.keys.lastOrNull()?.let { pending = Pending(it, manual = false) }
        }

        if (current?.owner?.key == key) {
            try {
                // The request is cancelled first so its hook runs; finally still cancels the job
                // if the hook throws.
                current.request.cancel()
            } finally {
                current.job.cancel()
            }
        } else if (current == null && owners.isNotEmpty()) {
            scheduleNext()
        }
    }

    private fun begin(
        owner: Owner,
        manual: Boolean,
    ) {
        check(flight == null)
        // Stopping the timer prevents it firing a second request during this check.
        cancelTimer()

        val currentRequest = Request(manual)
        val currentFlight = Flight(owner, currentRequest)
        flight = currentFlight
        currentFlight.job = scope.launch {
            try {
                owner.check(currentFlight.request)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                onUnexpectedFailure(exception)
            }
        }
        currentFlight.job.invokeOnCompletion {
            currentRequest.finish()
            // A flight that has been replaced must not clear state or chain another check.
            if (flight !== currentFlight) return@invokeOnCompletion

            flight = null
            val next = pending
            pending = null
            // A pending request whose owner has since stopped is discarded and the timer takes
            // over.
            val nextOwner = next?.let { owners[it.key] }
            if (nextOwner != null) {
                begin(nextOwner, next.manual)
            } else {
                scheduleNext()
            }
        }
        currentFlight.job.start()
    }

    private fun scheduleNext() {
        if (owners.isEmpty() || flight != null || timer != null) return

        val current = Timer()
        timer = current
        current.job = scope.launch {
            wait(intervalMillis)
            // Covers a custom wait that returns normally after the job was cancelled.
            ensureActive()
            if (timer === current) {
                timer = null
                owners.keys.lastOrNull()?.let { request(it, manual = false) }
            }
        }
        current.job.invokeOnCompletion {
            if (timer === current) timer = null
        }
        current.job.start()
    }

    private fun cancelTimer() {
        val current = timer
        timer = null
        // Nulling the field before cancelling makes the completion handler's identity check fail.
        current?.job?.cancel()
    }
}
