package com.github.kr328.clash.servers

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import org.json.JSONObject

/**
 * The home screen's view of the local engine (the only server, [DEFAULT]): its notice, cached
 * under "content" so the last one shows while the engine is stopped, and its status.
 */
class ServerRepository(context: Context) {
    val noticeCache: SharedPreferences =
        context.applicationContext.getSharedPreferences("server_notice", Context.MODE_PRIVATE)
    private val client = EngineClient()

    /** The engine's current notice, cached; null while the engine cannot be reached. */
    suspend fun refreshNotice(): String? {
        val reply = request("notice") ?: return null
        val content = reply.optString("content")
        noticeCache.edit().putString("content", content).apply()
        return content
    }

    /** The engine's status reply; null while the engine cannot be reached. */
    suspend fun refreshStatus(): JSONObject? = request("status")

    suspend fun list(): ServerList = ServerList(
        listOf(DEFAULT),
        Announcement(refreshNotice() ?: noticeCache.getString("content", null) ?: "暂无公告"),
    )

    private suspend fun request(op: String): JSONObject? = try {
        client.request(DEFAULT, JSONObject().put("op", op)).takeIf { it.optBoolean("ok") }
    } catch (_: IOException) {
        null
    }

    companion object {
        @JvmField
        val DEFAULT = ManagedServer()
    }
}
