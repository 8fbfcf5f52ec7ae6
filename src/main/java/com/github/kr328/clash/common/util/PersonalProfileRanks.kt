/*
 * Builds both rank tables once, when the object is first used, in the order shown.
 */
package com.github.kr328.clash.common.util

/** Rank codes of the game's resource table with their display names. */
object PersonalProfileRanks {
    private val tiers = listOf("青铜", "白银", "黄金", "铂金", "钻石", "皇冠")
    private val steps = listOf("V", "IV", "III", "II", "I")

    /**
     * Code is (tier + 1) * 100 + step + 1, so the first tier runs 101 to 105 and the sixth 601 to
     * 605, followed by two single codes.
     */
    val classic: List<Pair<Int, String>> =
        tiers.flatMapIndexed { tier, name ->
            steps.mapIndexed { step, roman -> (tier + 1) * 100 + step + 1 to "$name $roman" }
        } + listOf(701 to "王牌", 801 to "无敌战神")

    val arena: List<Pair<Int, String>> =
        listOf(60001 to "赛场新星", 60002 to "赛场精英", 60003 to "赛场大师", 60004 to "赛场传奇")
}
