/*
 * Parses a fixed three-choice catalog for a legendary pistol selection, then uses it to build
 * selection requests, validate returned receipts and turn a valid receipt into a status message.
 * The constructor has to succeed first, because receipt and request check choices against the
 * choiceIds it fills. Both message and recoveredSelection go through receipt, and any failed check
 * there gives null rather than an exception. request, by contrast, throws on a bad choice or
 * request id.
 */
package com.github.kr328.clash.common.util

import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Validates the legendary pistol choice catalog and the request/receipt
 * payloads exchanged for a selection.
 */
class LocalLegendaryPistolCatalog(json: JSONObject) {
    data class Choice(val id: Int, val name: String, val icon: String)

    /**
     * A Receipt is only built after receipt has checked that its flags agree with one another, so
     * code reading it can rely on those combinations.
     */
    data class Receipt(
        val choice: Int,
        val battleMappingKnown: Boolean,
        val modelReturned: Boolean,
        val displayAnimationKnown: Boolean,
        val displayConfirmed: Boolean,
        val runtimeState: String,
    )

    val choices: List<Choice>
    val choiceIds: Set<Int>

    init {
        /**
         * exactInt rejects a schema of 1.0 or "1", so only an integral JSON number 1 passes, and
         * the kind must match exactly.
         */
        require(exactInt(json, "schema") == 1 && json.opt("kind") == "legendary-pistol-choice")
        require(json.opt("sourceBuild") is String && json.getString("sourceBuild").isNotBlank())
        val values = json.getJSONArray("choices")
        /**
         * Exactly three entries are required. The id check below pins them to three fixed ids, so
         * a duplicate or an unknown id fails there.
         */
        require(values.length() == 3)
        choices = (0 until values.length()).map {
            val value = values.getJSONObject(it)
            val id = exactInt(value, "choice")
            val nameValue = value.get("name")
            val iconValue = value.get("icon")
            require(nameValue is String && nameValue.isNotBlank() && nameValue.length <= 80)
            // An empty icon is allowed. Otherwise the path must sit under wardrobe-icons/ and
            // contain no ".." and no backslash.
            require(iconValue is String && (
                iconValue.isEmpty() ||
                    iconValue.startsWith("wardrobe-icons/") &&
                    !iconValue.contains("..") &&
                    '\\' !in iconValue
            ))
            Choice(id, nameValue, iconValue)
        }
        choiceIds = choices.map(Choice::id).toSet()
        require(choiceIds == setOf(9_808_069, 9_808_070, 9_808_071))
    }

    /**
     * The checks run in priority order: a cleared choice comes first, then a confirmed display,
     * then a returned model, then an unsupported runtime state, then a missing battle mapping.
     * Only a receipt that passes all of these falls through to the saved message that carries the
     * choice name.
     */
    fun message(json: JSONObject, selected: Int?): String {
        val receipt = receipt(json, selected)
            ?: return "选择尚未确认，请关闭后重新打开"
        if (receipt.choice == 0) return "已恢复默认"
        if (receipt.displayConfirmed) return "局内显示已确认"
        if (receipt.modelReturned) return "外观更新已发送，局内显示待确认"
        if (receipt.runtimeState in setOf("unsupported-selection", "unsupported-scene")) {
            return "已保存，当前场景暂不支持"
        }
        if (!receipt.battleMappingKnown) return "选择已保存，局内替换尚未就绪"
        // first cannot fail here, because receipt only accepts a non-zero choice that is in
        // choiceIds.
        val name = choices.first { it.id == receipt.choice }.name
        return "已保存：$name"
    }

    /**
     * Every require and JSON lookup runs inside runCatching, so a missing key, a wrong type or a
     * broken rule all give null instead of throwing.
     */
    fun receipt(json: JSONObject, selected: Int?): Receipt? = runCatching {
        require(
            json.opt("ok") == true &&
                json.opt("desiredSaved") == true &&
                json.opt("kind") == "legendary-pistol-choice" &&
                json.opt("global") == true
        )
        val choice = exactInt(json, "choice")
        require(choice == 0 || choice in choiceIds)
        // When selected is given, the receipt must echo that exact choice; a null selected skips
        // this match.
        require(selected == null || selected == choice)
        // For example, choice 0 needs state "selection-cleared", and choice 9808070 needs
        // "selection-saved".
        require(json.opt("state") == if (choice == 0) "selection-cleared" else "selection-saved")
        val battleMappingKnown = exactBoolean(json, "battleMappingKnown")
        val modelReturned = exactBoolean(json, "modelReturned")
        val displayAnimationKnown = exactBoolean(json, "displayAnimationKnown")
        val displayConfirmed = exactBoolean(json, "displayConfirmed")
        val state = json.get("runtimeState")
        require(
            state is String &&
                Pattern.compile("[a-z0-9-]{1,64}").matcher(state).matches()
        )
        // A returned model needs a known battle mapping and a real, non-zero choice.
        require(
            !modelReturned ||
                (battleMappingKnown && choice != 0)
        )
        require(
            !displayConfirmed ||
                (
                    battleMappingKnown &&
                        modelReturned &&
                        displayAnimationKnown
                    )
        )
        // A cleared choice of 0 must carry every progress flag as false.
        require(
            choice != 0 ||
                (
                    !battleMappingKnown &&
                        !modelReturned &&
                        !displayAnimationKnown &&
                        !displayConfirmed
                    )
        )
        // Only these states add rules. Any other string that matches the pattern is accepted as it
        // is.
        when (state) {
            "model-returned" -> require(modelReturned)
            "unsupported-selection", "unsupported-scene" -> require(
                !modelReturned && !displayConfirmed
            )
        }
        Receipt(
            choice,
            battleMappingKnown,
            modelReturned,
            displayAnimationKnown,
            displayConfirmed,
            state,
        )
    }.getOrNull()

    /**
     * Returns true when the request is well formed and the receipt is valid
     * for the choice it asked for.
     */
    fun recoveredSelection(requestJson: JSONObject, receiptJson: JSONObject): Boolean = runCatching {
        // Any failure, such as a missing requestId or a non-integral choice, makes the result
        // false. The request's choice is passed as selected, so the receipt must echo it.
        require(requestJson.opt("op") == "legendary-pistol-select")
        val requestId = requestJson.get("requestId")
        require(requestId is String && requestId.isNotBlank() && requestId.length <= 128)
        receipt(receiptJson, exactInt(requestJson, "choice")) != null
    }.getOrDefault(false)

    /**
     * Unlike receipt, bad input here throws IllegalArgumentException to the caller. A choice of 0
     * builds a request that clears the selection.
     */
    fun request(choice: Int, requestId: String): JSONObject {
        require(choice == 0 || choice in choiceIds)
        require(requestId.isNotBlank() && requestId.length <= 128)
        return JSONObject()
            .put("op", "legendary-pistol-select")
            .put("choice", choice)
            .put("requestId", requestId)
    }

    companion object {
        @JvmStatic
        fun exactInt(json: JSONObject, name: String): Int {
            val value = json.get(name)
            require(value is Int || value is Long)
            val number = (value as Number).toLong()
            require(number in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
            return number.toInt()
        }

        @JvmStatic
        fun exactBoolean(
            json: JSONObject,
            name: String,
        ): Boolean {
            // Only a JSON boolean passes; the string "true" or a number is rejected.
            val value = json.get(name)
            require(value is Boolean)
            return value
        }
    }
}
