/*
 * Reports how one VPN start ended. The observer's receiver turns the first started or stopped
 * broadcast into a Result in the shared VpnStartState. A caller suspends in await until that
 * result exists or the timeout passes, then calls close to unregister the receiver.
 */
package com.github.kr328.clash.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.common.compat.registerReceiverCompat
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.isClashAlreadyReady
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class VpnStartState {
    sealed class Result {
        object Started : Result()
        class Failed(val reason: String) : Result()
        object Timeout : Result()
    }

    val result = MutableStateFlow<Result?>(null)

    /**
     * A result set before the call returns at once, since a StateFlow holds its current value; on
     * timeout Timeout is returned but not stored in result.
     */
    suspend fun await(timeoutMillis: Long): Result =
        withTimeoutOrNull(timeoutMillis) { result.filterNotNull().first() } ?: Result.Timeout
}

/** Follows one VPN start through the service's started and stopped broadcasts. */
class VpnStartObserver(private val context: Context) {
    val state = VpnStartState()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Writes only over null, so the first broadcast wins and a stop after a start stays
            // Started; the stopped action, the only other one registered, becomes Failed.
            state.result.compareAndSet(null, when (intent.action) {
                Intents.ACTION_CLASH_STARTED -> VpnStartState.Result.Started
                else -> VpnStartState.Result.Failed(intent.getStringExtra(Intents.EXTRA_REASON) ?: "VPN 已停止")
            })
        }
    }

    init {
        val filter = IntentFilter(Intents.ACTION_CLASH_STARTED).apply { addAction(Intents.ACTION_CLASH_STOPPED) }
        context.registerReceiverCompat(receiver, filter)
    }

    fun close() {
        context.unregisterReceiver(receiver)
    }

    companion object {
        suspend fun isAlreadyReady(activity: MainActivity): Boolean = isClashAlreadyReady(activity)
    }
}
