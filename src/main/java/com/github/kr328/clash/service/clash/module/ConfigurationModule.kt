/*
 * Loads the active proxy profile into the native core and keeps it loaded until a load fails. For
 * non-TUN services, run waits on profile-change broadcasts or the reload channel, loads the
 * profile, re-applies saved proxy selections, then announces the loaded profile. For a TunService,
 * runLocal starts a LocalPacketEngine, loads its profile directory, and then polls the engine for
 * native errors. Any failure is sent out as a LoadException event. Awaiters of initialLoad are
 * released after the first successful load.
 */
package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.Intent
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.core.fwq.NativePackets
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.LocalPacketEngine
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.sendBroadcastSelf
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class ConfigurationModule(service: Service) : Module<ConfigurationModule.LoadException>(service) {
    val store = ServiceStore(service)
    /**
     * Conflated, so several reload requests made before the loop reads them cause only one reload.
     */
    val reload = Channel<Unit>(Channel.CONFLATED)
    /**
     * Completed on the first successful load; later calls to complete on it have no effect.
     */
    val initialLoad = CompletableDeferred<Unit>()
    val physicalNetworkLoss = Channel<Unit>(Channel.CONFLATED)

    class LoadException(val message: String)

    override suspend fun run() {
        if (service is TunService) {
            runLocal()
            return
        }
        val profiles = receiveBroadcast {
            addAction(Intents.ACTION_PROFILE_CHANGED)
        }
        var previous: UUID? = null
        // Queues a reload so the first loop pass loads the current profile without waiting for a
        // broadcast.
        reload.trySend(Unit)
        while (true) {
            val changed = select<UUID?> {
                profiles.onReceive { it.getStringExtra("uuid")?.let(UUID::fromString) }
                reload.onReceive { null }
            }
            try {
                val active = store.activeProfile ?: throw NullPointerException("No profile selected")
                // Skips broadcasts about other profiles: if A is loaded and still active, a change
                // to B is ignored, while a change to A or a reload request reloads it.
                if (active == previous && changed != null && changed != active) continue
                val imported = ImportedDao().queryByUUID(active) ?: throw NullPointerException("No profile selected")
                Bridge.nativeSetAgeSecretKey(imported.ageSecretKey?.takeIf(String::isNotBlank))
                val loaded = CompletableDeferred<Unit>()
                Bridge.nativeLoad(loaded, service.importedDir.resolve(imported.uuid.toString()).absolutePath)
                // nativeLoad signals completion through this deferred, so the steps below run only
                // once the profile is loaded.
                loaded.await()
                val selections = Database.database.openSelectionProxyDao()
                val missing = mutableListOf<String>()
                // Re-applies each saved group selection; groups that nativePatchSelector rejects
                // are collected by proxy name.
                selections.querySelections(imported.uuid).forEach { selection ->
                    if (!Bridge.nativePatchSelector(selection.proxy, selection.selected)) missing += selection.proxy
                }
                selections.replaceSelectionProxies(imported.uuid, missing)
                StatusProvider.currentProfile = imported.name
                service.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_LOADED).apply {
                    putExtra("uuid", active.toString())
                })
                initialLoad.complete(Unit)
                Log.d("Profile ${imported.name} loaded")
                previous = active
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                enqueueEvent(LoadException(e.message ?: "Unknown"))
                // After reporting the failure the module stops, and later profile changes are not
                // handled.
                return
            }
        }
    }

    private suspend fun runLocal() {
        val engine = LocalPacketEngine(service)
        try {
            withContext(Dispatchers.IO) {
                engine.start()
            }
            Bridge.nativeSetAgeSecretKey(null)
            val loaded = CompletableDeferred<Unit>()
            Bridge.nativeLoad(loaded, engine.profileDirectory.absolutePath)
            loaded.await()
            NativePackets.error(engine.handle)?.let { throw IllegalStateException("本地封包引擎异常：$it") }
            StatusProvider.currentProfile = "Local Profile@sample_channel"
            // The local engine has no stored profile, so a fixed id is announced
            service.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_LOADED).apply {
                putExtra("uuid", UUID(0L, 1L).toString())
            })
            initialLoad.complete(Unit)
            while (true) {
                select<Unit> {
                    physicalNetworkLoss.onReceive {
                        // Loss is ignored when handover is turned off or the engine handle is
                        // zero.
                        if (!engine.supportsNetworkHandover || engine.handle == 0L) return@onReceive
                        try {
                            NativePackets.notifyPhysicalNetworkLost(engine.handle)
                        } catch (_: UnsatisfiedLinkError) {
                            // The native library lacks handover support; stop calling it.
                            engine.supportsNetworkHandover = false
                        }
                    }
                    // The empty timeout wakes the loop each second, so the error check below runs
                    // even without network events.
                    onTimeout(1_000L) {}
                }
                NativePackets.error(engine.handle)?.let { throw IllegalStateException("本地封包引擎异常：$it") }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            enqueueEvent(LoadException(e.message ?: "本地封包引擎启动失败"))
        } finally {
            // NonCancellable lets the engine close even when the coroutine is being cancelled.
            withContext(NonCancellable + Dispatchers.IO) { engine.close() }
        }
    }
}
