package com.github.kr328.clash.remote

internal class RemoteBindingLifecycle(
    private val bindGeneration: (Long) -> Unit,
    private val unbindGeneration: (Long) -> Unit,
    private val clearRemote: () -> Unit,
    private val crashed: () -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var generation = 0L
    private var bound: Long? = null
    private var lastDisconnect: Long? = null
    var visible = false

    /**
     * Reconciles UI visibility with the binding owner. A bind that fails is
     * rolled back, the UI is marked hidden and the crash handler is invoked.
     */
    fun reconcile() {
        if (visible) {
            if (bound != null) {
                return
            }

            // Every bind attempt gets a new generation, so each unbind names exactly one attempt.
            val next = generation + 1
            generation = next
            // Set before binding, so a nested visible reconcile returns early instead of binding
            // twice.
            bound = next

            try {
                bindGeneration(next)
            } catch (e: Exception) {
                bound = null
                clearRemote()
                unbindGeneration(next)
                // Hidden after a failure, so the next reconcile does not retry the bind.
                visible = false
                crashed()
            }
            return
        }

        val previous = bound
        bound = null
        // clearRemote runs on every hidden reconcile; unbind runs only when a generation was
        // bound.
        clearRemote()
        if (previous != null) {
            unbindGeneration(previous)
        }
    }
}
