package com.github.kr328.clash.core.fwq

import android.content.Context
import com.github.kr328.clash.common.util.PersonalProfileOptions
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.servers.ServerRepository
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * The personal profile options (PersonalProfileOptions' schema), kept in files/personal-profile.json
 * and pushed to the engine. [changes] emits once on collection and after every save.
 */
object PersonalProfileStore {
    private val revision = MutableStateFlow(0L)
    val changes: Flow<Long> = revision

    private fun file(context: Context) = File(context.filesDir, "personal-profile.json")

    fun read(context: Context): JSONObject = read(file(context), false) ?: PersonalProfileOptions.defaults()

    /** The validated options in [file]; a missing or invalid file throws when [strict], else null. */
    fun read(file: File, strict: Boolean): JSONObject? = try {
        if (!file.isFile) throw FileNotFoundException(file.path)
        val json = JSONObject(file.readText())
        // A profile kept with the old default name takes the current default name.
        if (PersonalProfileOptions.hasLegacyDefault(json)) json.put("name", PersonalProfileOptions.defaults().getString("name"))
        PersonalProfileOptions.validated(json)
    } catch (error: Exception) {
        if (strict) throw error
        null
    }

    /** Validates and keeps [options]; returns what was kept. */
    fun persist(context: Context, options: JSONObject): JSONObject {
        val saved = PersonalProfileOptions.validated(options)
        val target = file(context)
        val temporary = File(target.path + ".tmp")
        temporary.writeText(saved.toString())
        if (!temporary.renameTo(target)) throw IOException("资料保存失败")
        revision.update { it + 1 }
        return saved
    }

    /** Hands the options to the running engine; a stopped engine is left alone. */
    suspend fun applyNative(options: JSONObject) {
        val reply = try {
            EngineClient().request(
                ServerRepository.DEFAULT,
                JSONObject().put("op", "personal-profile").put("profile", options),
            )
        } catch (_: IOException) {
            return
        }
        check(reply.optBoolean("ok")) { reply.optString("message").ifBlank { "引擎未确认资料" } }
    }
}
