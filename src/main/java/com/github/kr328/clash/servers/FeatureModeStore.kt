package com.github.kr328.clash.servers

import android.content.Context
import java.io.IOException
import org.json.JSONObject

/**
 * The kept usage mode: false is "beautify only", true is "features" (which also allows the
 * overlay's drawing). The engine takes the mode through its "feature-mode" request.
 */
object FeatureModeStore {
    private const val KEY = "enabled"

    private fun preferences(context: Context) =
        context.getSharedPreferences("feature_mode", Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = preferences(context).getBoolean(KEY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY, enabled).commit()
    }

    fun allowed(context: Context): Boolean = enabled(context)

    /** Sends the kept mode to the engine; false when the engine is not running. */
    suspend fun synchronize(context: Context): Boolean = send(enabled(context))

    internal suspend fun send(enabled: Boolean): Boolean {
        val reply = try {
            EngineClient().request(
                ServerRepository.DEFAULT,
                JSONObject().put("op", "feature-mode")
                    .put("beautifyOnly", !enabled)
                    .put("nativeDrawing", enabled),
            )
        } catch (_: IOException) {
            return false
        }
        check(reply.optBoolean("ok") && reply.optBoolean("beautifyOnly", enabled) == !enabled) {
            reply.optString("message").ifBlank { "引擎未确认使用模式" }
        }
        return true
    }
}
