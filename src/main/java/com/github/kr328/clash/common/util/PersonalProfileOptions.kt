package com.github.kr328.clash.common.util

import org.json.JSONObject

object PersonalProfileOptions {
    data class NumberField(
        val key: String,
        val title: String,
        val default: Long,
        val max: Long,
        val min: Long = 0L,
    )

    val numbers = listOf(
        NumberField("playerLevel", "游戏等级", 100L, 100L, 1L),
        NumberField("coupons", "点券显示", 9_999_999L, 999_999_999L),
        NumberField("supplyCoins", "军需币显示", 9_999_999L, 999_999_999L),
        NumberField("luckyCoins", "幸运币显示", 9_999_999L, 999_999_999L),
        NumberField("rankScore", "总积分（段位分）", 10_800L, 2_000_000L),
        NumberField("rankWinScore", "排名积分", 10_800L, 2_000_000L),
        NumberField("rankKillScore", "淘汰积分", 10_800L, 2_000_000L),
        NumberField("crownCount", "皇冠次数", 50L, 99_999L),
        NumberField("excellentCount", "卓越次数", 99_999L, 99_999L),
        NumberField("legendCount", "传奇次数", 99_999L, 99_999L),
        NumberField("peerlessCount", "绝世次数", 99_999L, 99_999L),
        NumberField("highestCount", "历史最高次数", 50L, 99_999L),
        NumberField("aceCount", "王牌次数", 50L, 99_999L),
        NumberField("praise", "赞力值", 9_999L, 2_000_000_000L),
        NumberField("heatValue", "热力值", 99_999L, 2_000_000_000L),
        NumberField("arenaScore", "全民赛场积分", 10_800L, 2_000_000L),
        NumberField("collectorLevel", "收藏家等级", 120L, 120L, 1L),
        NumberField("collectorMythic", "神装", 999L, 999_999L),
        NumberField("collectorPinkOutfit", "粉装", 999L, 999_999L),
        NumberField("collectorPurpleOutfit", "紫装", 999L, 999_999L),
        NumberField("collectorRed", "红色", 999L, 999_999L),
        NumberField("collectorPink", "粉色", 999L, 999_999L),
        NumberField("collectorVehicle", "载具皮肤", 99L, 999_999L),
        NumberField("collectorWeapon", "武器皮肤", 600L, 999_999L),
        NumberField("collectorPinkWeapon", "粉色武器", 999L, 999_999L),
        NumberField("collectorPurpleWeapon", "紫色武器", 999L, 999_999L),
        NumberField("collectorAircraft", "飞行器", 999L, 999_999L),
        NumberField("collectorHelmet", "头盔", 999L, 999_999L),
        NumberField("collectorBackpack", "背包", 999L, 999_999L),
        NumberField("collectorPartner", "伙伴", 999L, 999_999L),
    )

    fun defaults(): JSONObject = JSONObject().apply {
        put("schema", 2)
        put("virtualCurrencyDefaultsVersion", 1)
        put("enabled", true)
        put("battleNameEnabled", false)
        put("name", "Demo美化")
        put("corpsName", "天行第一")
        put("rankSegment", 801)
        put("historySegment", 801)
        put("arenaSegment", 60001)
        put("collectorTitle", "绝世收藏家")
        put("adventureTitle", "中国香港 第一名奇遇家")
        put("unlockDecorations", true)
        numbers.forEach { put(it.key, it.default) }
    }

    fun validated(json: JSONObject): JSONObject {
        require(json.toString().toByteArray(Charsets.UTF_8).size <= 16 * 1024) { "资料配置过大" }
        val result = defaults()
        listOf("name" to 7, "corpsName" to 32, "collectorTitle" to 64, "adventureTitle" to 64).forEach { item ->
            if (item.first == "name" && json.has(item.first)) {
                require(json.get(item.first) is String && json.getString(item.first).length <= 7) { "名字需要 1–7 个有效字符" }
            }
            // The player name is kept verbatim, the other texts are trimmed.
            val value = json.optString(item.first, result.getString(item.first))
                .let { if (item.first == "name") it else it.trim() }
            val name = if (item.first == "name") "名字" else if (item.first == "corpsName") "军团名字" else "称号"
            require(value.isNotBlank() && value.length <= item.second &&
                String(value.toByteArray(), Charsets.UTF_8) == value &&
                value.none { char ->
                    Character.isISOControl(char) ||
                        char == '\uFFFD' ||
                        char.code in 0x202A..0x202E ||
                        char.code in 0x2066..0x2069
                }) {
                "${name}需要 1–${item.second} 个有效字符"
            }
            result.put(item.first, value)
        }
        numbers.forEach { field ->
            val value = (if (json.has(field.key)) json.get(field.key).toString() else field.default.toString())
                .toLongOrNull()
                ?.let { parsed ->
                    // Last value of the min..max progression with step 1.
                    val maximum = if (field.min >= field.max) field.max
                    else field.max - positiveModulo(positiveModulo(field.max, 1L) - positiveModulo(field.min, 1L), 1L)
                    parsed.takeIf { it in field.min..maximum }
                }
                ?: throw IllegalArgumentException("${field.title}范围为 ${field.min}–${field.max}")
            result.put(field.key, value)
        }
        listOf("rankSegment", "historySegment", "arenaSegment").forEach { key ->
            val segment = (
                if (json.has(key)) json.get(key).toString()
                else if (key == "arenaSegment") "60001" else "801"
            ).toIntOrNull()
                ?.let { if (key == "arenaSegment" && it == 801) 60_001 else it }
            val table = if (key == "arenaSegment") PersonalProfileRanks.arena else PersonalProfileRanks.classic
            require(segment != null && table.any { it.first == segment }) { "段位代码不在游戏资源表中" }
            result.put(key, segment)
        }
        listOf("enabled", "battleNameEnabled", "unlockDecorations").forEach { key ->
            require(!json.has(key) || json.get(key) is Boolean) { "开关格式无效" }
            result.put(key, json.optBoolean(key, key != "battleNameEnabled"))
        }
        return result
    }

    val currencyKeys = listOf("coupons", "supplyCoins", "luckyCoins")

    private fun positiveModulo(value: Long, divisor: Long): Long = ((value % divisor) + divisor) % divisor

    fun hasLegacyDefault(json: JSONObject): Boolean {
        val schema = json.opt("schema")
        if (json.has("schema") && (schema !is Int && schema !is Long || schema.toString().toLong() !in 1L..2L)) return false
        return json.opt("name") == "Demo美化@TGDemo01"
    }
}
