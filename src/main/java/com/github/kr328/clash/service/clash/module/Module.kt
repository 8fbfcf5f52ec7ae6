package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** A unit of work run inside a service; its failures reach the service through [events]. */
abstract class Module<E>(val service: Service) {
    val events = Channel<E>(Channel.UNLIMITED)
    private val receivers = mutableListOf<BroadcastReceiver>()

    abstract suspend fun run()

    /** Runs the module and unregisters its receivers when it ends. */
    suspend fun execute() {
        try {
            run()
        } finally {
            synchronized(receivers) {
                receivers.forEach { runCatching { service.unregisterReceiver(it) } }
                receivers.clear()
            }
        }
    }

    fun receiveBroadcast(configure: IntentFilter.() -> Unit): ReceiveChannel<Intent> {
        val channel = Channel<Intent>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                channel.trySend(intent)
            }
        }
        synchronized(receivers) { receivers += receiver }
        ContextCompat.registerReceiver(service, receiver, IntentFilter().apply(configure), ContextCompat.RECEIVER_NOT_EXPORTED)
        return channel
    }

    suspend fun enqueueEvent(event: E) {
        events.send(event)
    }
}
