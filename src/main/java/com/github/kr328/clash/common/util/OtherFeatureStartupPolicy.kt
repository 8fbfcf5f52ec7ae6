package com.github.kr328.clash.common.util

import org.json.JSONObject

object OtherFeatureStartupPolicy {
    val resetKeys =
        listOf(
            "wideAngleEnabled",
            "characterGold",
            "metroWarehouse",
            "metroTraining",
            "bossTransform",
        )

    fun resetSettings(json: JSONObject): Boolean {
        val hasInvalidValue =
            resetKeys.any { key -> json.has(key) && json.get(key) !is Boolean }
        if (hasInvalidValue) return false

        var changed = false
        resetKeys.forEach { key ->
            if (json.opt(key) == true) {
                json.put(key, false)
                changed = true
            }
        }
        if (json.has("localGift")) {
            json.remove("localGift")
            changed = true
        }
        if (json.has("localLottery") && json.opt("localLottery") != true) {
            json.put("localLottery", true)
            changed = true
        }
        return changed
    }
}
