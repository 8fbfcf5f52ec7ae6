package com.github.kr328.clash.service

import android.app.Service
import android.content.Intent
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.service.clash.module.ConfigurationModule
import com.github.kr328.clash.service.util.sendBroadcastSelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs the configuration module of TunService or ClashService: publishes the running state to
 * StatusProvider, broadcasts started once the first profile is loaded, hands a load failure to
 * [fail], and broadcasts stopped with the reason when the service goes.
 */
internal class ServiceModules(private val service: Service, private val fail: (Exception) -> Unit) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val configuration = ConfigurationModule(service)

    fun start() {
        StatusProvider.serviceRunning = true
        scope.launch { configuration.execute() }
        scope.launch { fail(Exception(configuration.events.receive().message)) }
        scope.launch {
            configuration.initialLoad.await()
            service.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STARTED))
        }
    }

    fun stop(reason: String?) {
        // Waits for the modules, so the engine is closed before the service reports stopped.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        StatusProvider.serviceRunning = false
        StatusProvider.currentProfile = null
        service.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STOPPED).putExtra(Intents.EXTRA_REASON, reason))
    }
}
