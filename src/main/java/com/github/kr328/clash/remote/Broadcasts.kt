package com.github.kr328.clash.remote

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.github.kr328.clash.ServiceBroadcastReceiver
import com.github.kr328.clash.common.constants.Intents
import java.util.UUID

/** The service's broadcasts, as the app's screens see them. */
class Broadcasts(val context: Application) {
    val clashRunning = MutableLiveData(false)
    val receiver = ServiceBroadcastReceiver(this)
    private val observers = ArrayList<BroadcastObserver>()

    fun addObserver(observer: BroadcastObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: BroadcastObserver) {
        observers.remove(observer)
    }

    internal fun dispatch(intent: Intent) {
        val uuid = intent.getStringExtra(Intents.EXTRA_UUID)?.let(UUID::fromString)
        when (intent.action) {
            Intents.ACTION_SERVICE_RECREATED -> clashRunning.value = false
            Intents.ACTION_CLASH_STARTED -> clashRunning.value = true
            Intents.ACTION_CLASH_STOPPED -> {
                clashRunning.value = false
                val reason = intent.getStringExtra(Intents.EXTRA_REASON)
                observers.toList().forEach { it.onStopped(reason) }
            }
            Intents.ACTION_PROFILE_UPDATE_COMPLETED ->
                observers.toList().forEach { it.onProfileUpdateCompleted(uuid) }
            Intents.ACTION_PROFILE_UPDATE_FAILED -> {
                val reason = intent.getStringExtra(Intents.EXTRA_REASON)
                observers.toList().forEach { it.onProfileUpdateFailed(uuid, reason) }
            }
        }
    }
}
