package com.github.kr328.clash.common.util

import com.github.kr328.clash.common.util.LocalLegendaryPistolCatalog.Companion.exactInt
import org.json.JSONObject

/**
 * Validates the legendary melee choice catalog (assets fwq/legendary-melee-catalog.json) and the
 * global selection request/receipt payloads, like [LocalLegendaryPistolCatalog] for pistols.
 */
class LocalLegendaryMeleeCatalog(json: JSONObject) {
    data class Choice(val id: Int, val name: String, val sourceItemIds: Set<Int>)

    data class Receipt(val choice: Int, val runtimeState: String)

    val choices: List<Choice>

    init {
        require(exactInt(json, "schema") == 1 && json.opt("kind") == KIND)
        val values = json.getJSONArray("choices")
        choices = (0 until values.length()).map {
            val value = values.getJSONObject(it)
            val name = value.getString("name")
            val sources = value.getJSONArray("sourceItems")
            require(name.isNotBlank() && name.length <= 80)
            Choice(exactInt(value, "choice"), name, (0 until sources.length()).map(sources::getInt).toSet())
        }
        require(choices.isNotEmpty() && choices.all { it.id > 0 } && choices.map(Choice::id).distinct().size == choices.size)
    }

    fun globalRequest(choice: Int, requestId: String): JSONObject {
        require(choice == 0 || choices.any { it.id == choice })
        require(requestId.isNotBlank() && requestId.length <= 128)
        return JSONObject().put("op", "legendary-melee-select").put("choice", choice).put("requestId", requestId).put("global", true)
    }

    /** Asks the engine to release the input it holds and to report the saved selection again. */
    fun releaseMousePayload(): JSONObject = JSONObject().put("op", "legendary-melee-release")

    /** The engine keeps no global selection yet, so the remembered choice goes back to default. */
    fun requiresGlobalSelection(reply: JSONObject): Boolean =
        reply.opt("ok") == false && reply.opt("code") == "legendary-melee-global-required"

    /** Any failed check or missing or mistyped field yields null instead of throwing. */
    fun globalReceipt(reply: JSONObject, selected: Int?): Receipt? = runCatching {
        require(reply.opt("ok") == true && reply.opt("kind") == KIND && reply.opt("global") == true)
        val choice = exactInt(reply, "choice")
        require(choice == 0 || choices.any { it.id == choice })
        require(selected == null || selected == choice)
        require(reply.opt("state") == if (choice == 0) "selection-cleared" else "selection-saved")
        val state = reply.get("runtimeState")
        require(state is String && Regex("[a-z0-9-]{1,64}").matches(state))
        Receipt(choice, state)
    }.getOrNull()

    companion object {
        const val KIND = "legendary-melee-choice"
    }
}
