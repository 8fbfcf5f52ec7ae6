package com.github.kr328.clash.remote

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.service.ClashService

/**
 * Keeps the app bound to the clash service while the app is visible (`lifecycle`). The binding
 * does not create the service; losing a bound service, or failing to bind, calls `crashed`.
 */
class Service(private val context: Application, private val crashed: () -> Unit) {
    private val connections = HashMap<Long, ServiceConnection>()

    var remote: IBinder? = null
        private set

    internal val lifecycle = RemoteBindingLifecycle(
        bindGeneration = ::bind,
        unbindGeneration = ::unbind,
        clearRemote = { remote = null },
        crashed = crashed,
    )

    private fun bind(generation: Long) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (connections[generation] === this) remote = service
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                if (connections[generation] !== this) return
                remote = null
                crashed()
            }
        }
        connections[generation] = connection
        check(context.bindService(ClashService::class.intent, connection, 0)) { "Unable to bind the clash service" }
    }

    private fun unbind(generation: Long) {
        val connection = connections.remove(generation) ?: return
        try {
            context.unbindService(connection)
        } catch (e: IllegalArgumentException) {
            // A failed bind leaves nothing registered to unbind.
        }
    }
}
