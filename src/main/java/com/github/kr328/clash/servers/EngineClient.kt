package com.github.kr328.clash.servers

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's client of the local engine at the address that [ManagedServer] stands for
 * (127.0.0.1:17897): one JSON object per line out, one JSON reply per line back.
 */
class EngineClient {
    suspend fun request(server: ManagedServer, request: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { call(request) }

    companion object {
        const val HOST = "127.0.0.1"
        const val PORT = 17897

        /** Blocking form, for callers already off the main thread. */
        @JvmStatic
        @Throws(IOException::class)
        fun call(request: JSONObject): JSONObject = Socket().use { socket ->
            socket.connect(InetSocketAddress(HOST, PORT), 3_000)
            socket.soTimeout = 10_000
            socket.getOutputStream().apply {
                write((request.toString() + "\n").toByteArray(Charsets.UTF_8))
                flush()
            }
            val line = socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine()
                ?: throw IOException("引擎连接已关闭")
            JSONObject(line)
        }
    }
}
