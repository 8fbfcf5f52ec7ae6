package com.github.kr328.clash.service.util

import android.app.Service
import com.github.kr328.clash.common.util.NativeRuntimeUpdates
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.service.store.ServiceStore
import java.io.File

/** The local packet engine of libfwq.so, answering at the address of ServerRepository.DEFAULT. */
class LocalPacketEngine(private val service: Service) {
    val profileDirectory: File = service.filesDir.resolve("fwq/profile")
    var handle: Long = 0L
        private set
    var supportsNetworkHandover = true

    fun start() {
        NativeRuntimeUpdates.loadFwq(service)
        check(profileDirectory.mkdirs() || profileDirectory.isDirectory) { "本地封包引擎目录不可用" }
        handle = nativeStart(EngineClient.HOST, EngineClient.PORT, ServiceStore(service).tunStackMode)
        check(handle != 0L) { "本地封包引擎启动失败" }
    }

    fun close() {
        if (handle != 0L) nativeStop(handle)
        handle = 0L
    }

    private external fun nativeStart(host: String, port: Int, stack: String?): Long

    private external fun nativeStop(handle: Long)
}
