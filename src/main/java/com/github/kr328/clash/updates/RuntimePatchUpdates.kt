/*
 * Lazily builds one RuntimePatchCoordinator for native update offers and caches it in a field, so
 * later calls return the same instance. The coordinator gets a shared scope, an always-false
 * enabled check, a manifest check on the IO dispatcher and a failure handler that logs a warning.
 */
package com.github.kr328.clash.updates

import android.content.Context
import android.util.Log
import com.github.kr328.clash.common.util.NativeRuntimeUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object RuntimePatchUpdates {
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling its siblings in this shared
     * scope, and Main.immediate skips re-dispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var coordinator: RuntimePatchCoordinator<NativeRuntimeUpdates.UpdateOffer>? = null

    fun get(context: Context): RuntimePatchCoordinator<NativeRuntimeUpdates.UpdateOffer> {
        coordinator?.let { return it }
        val created = RuntimePatchCoordinator<NativeRuntimeUpdates.UpdateOffer>(
            enabled = { false },
            checkManifest = {
                withContext(Dispatchers.IO) {
                    val lock = Any()
                    synchronized(lock) {
                        // Stop early when the worker thread has been interrupted
                        if (Thread.currentThread().isInterrupted) {
                            // An interrupted IO worker ends the check with a CancellationException
                            // instead of a result.
                            throw CancellationException("原生更新检查已取消")
                        }
                    }
                    // When the worker is not interrupted, the manifest check yields null.
                    null
                }
            },
            downloadOffer = { _, _ ->
                withContext(Dispatchers.IO) { throw NullPointerException() }
            },
            onFailure = { error -> Log.w(TAG, "Configuration patch operation failed", error) },
            scope = scope,
        )
        coordinator = created
        return created
    }

    private const val TAG = "RuntimeUpdate"
}
