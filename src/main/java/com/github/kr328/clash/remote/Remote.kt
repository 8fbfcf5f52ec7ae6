/*
 * Holds app-wide Broadcasts and Service instances and, on launch, checks whether the installed APK
 * ships libclash.so for an ABI this device supports. launch runs on GlobalScope and compares the
 * package's lastUpdateTime with the value stored in AppStore, so the zip scan runs only after an
 * install or update. If the check fails, it finishes the activities in ApplicationObserver's
 * snapshot and opens ApkBrokenActivity. If it passes, it stores the timestamp.
 */
package com.github.kr328.clash.remote

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.github.kr328.clash.ApkBrokenActivity
import com.github.kr328.clash.AppCrashedActivity
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.store.AppStore
import com.github.kr328.clash.util.ApplicationObserver
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.File
import java.util.zip.ZipFile

abstract class Remote {
    companion object {
        val broadcasts: Broadcasts = Broadcasts(Global.application)

        /**
         * The callback finishes snapshot activities before starting AppCrashedActivity; NEW_TASK
         * is required because it starts from the application context.
         */
        val service: Service = Service(Global.application) {
            ApplicationObserver.createdActivitiesSnapshot.forEach(Activity::finish)
            val intent =
                AppCrashedActivity::class.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Global.application.startActivity(intent)
        }

        init {
            Channel<Any>(Channel.CONFLATED)
        }

        @OptIn(DelicateCoroutinesApi::class)
        fun launch() {
            GlobalScope.launch {
                val application = Global.application
                val store = AppStore(application)
                val lastUpdateTime = application.packageManager.getPackageInfo(
                    application.packageName,
                    0,
                ).lastUpdateTime

                // Only re-verify the APK after it was installed or updated
                if (store.updatedAt != lastUpdateTime) {
                    // The APK must ship libclash.so for at least one ABI this device supports
                    val abiConsistency = try {
                        val info = application.applicationInfo

                        // Uses the split APK paths when present, otherwise the single base APK.
                        val apkSources = info.splitSourceDirs ?: arrayOf(info.sourceDir)

                        // matchEntire requires the whole entry name to match, so
                        // "lib/arm64-v8a/libclash.so" yields "arm64-v8a" as group 1.
                        val clashAbiMatcher = Regex("lib/(\\S+)/libclash.so")
                        val primaryAbis = Build.SUPPORTED_ABIS.toSet()

                        apkSources.asSequence()
                            .filter { it.endsWith(".apk") }
                            .flatMap { ZipFile(File(it)).use { zip -> zip.entries().toList() } }
                            .mapNotNull { clashAbiMatcher.matchEntire(it.name) }
                            .mapNotNull { it.groups[1]?.value }
                            .toSet()
                            .let {
                                // True when the sets intersect; for example, a device with
                                // {arm64-v8a} and an APK with only {x86_64} gives false.
                                primaryAbis.toMutableSet().apply { retainAll(it) }.isNotEmpty()
                            }
                    } catch (e: Exception) {
                        // Any read or parse failure is treated as a broken APK.
                        false
                    }

                    if (!abiConsistency) {
                        ApplicationObserver.createdActivitiesSnapshot.forEach(Activity::finish)
                        application.startActivity(
                            ApkBrokenActivity::class.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } else {
                        // Recorded only on success, so a failed check repeats on every launch.
                        store.updatedAt = lastUpdateTime
                    }
                }
            }
        }
    }
}
