/*
 * Defines the game-side options a client can switch or tune, the check each value must pass, and
 * the bookkeeping that decides when an edit has been confirmed. Each Feature carries a key, a
 * display title and a default; validate narrows an untyped value to the type and range its feature
 * allows, using integer so that Int and Long are both accepted. Snapshot holds one read of all
 * values with a revision number. Session tracks at most one pending Request; confirm accepts a
 * snapshot only for that request and, for non-empty patches, only if both the snapshot and a
 * readback show the patched values.
 */
package com.github.kr328.clash.servers

import kotlin.random.Random

object OtherFeatureOptions {
    /**
     * defaultValue is a Boolean for switches and an Int for numeric options; validate handles
     * every feature it does not name as a Boolean switch.
     */
    enum class Feature(val key: String, val title: String, val defaultValue: Any) {
        WideAngleEnabled("wideAngleEnabled", "人物广角", false),
        WideAngleDistance("wideAngleDistance", "广角距离", 350),
        CharacterGold("characterGold", "人物金光", false),
        BigPlane("bigPlane", "大飞机美化", false),
        MetroWarehouse("metroWarehouse", "地铁大厅仓库美化", false),
        WardrobeGridColorEnabled("wardrobeGridColorEnabled", "仓库列表底色", false),
        WardrobeGridColor("wardrobeGridColor", "仓库列表底色", 0xF3F6FA),
        /**
         * -1 is accepted by validate on its own, alongside the ids listed in wardrobeQualities.
         */
        WardrobeGridQuality("wardrobeGridQuality", "仓库品质底色", -1),
        WardrobeGridOpacity("wardrobeGridOpacity", "仓库底色透明度", 100),
        MetroTraining("metroTraining", "地铁训练营实体美化", false),
        BossTransform("bossTransform", "地铁 Boss 变身", false),
        BossModel("bossModel", "地铁 Boss 模型", 10000036),
        Frame185("frame185", "解锁 185 FPS", false)
    }

    data class WardrobeQuality(
        val id: Int,
        val title: String
    )

    data class WardrobeColor(
        val color: Int,
        val quality: Int,
        val opacity: Int
    ) {
        /**
         * Falls back to the colour as six hex digits when no quality matches, e.g. color 0xF3F6FA
         * with quality -1 gives "#F3F6FA".
         */
        val title: String
            get() = wardrobeQualities.firstOrNull { it.id == quality }?.title ?: ("#" + "%06X".format(color))

        /**
         * Always sets WardrobeGridColorEnabled to true, so applying a colour also switches the
         * feature on.
         */
        fun patch(): Map<Feature, Any> =
            mapOf(
                Feature.WardrobeGridColorEnabled to true,
                Feature.WardrobeGridColor to color,
                Feature.WardrobeGridQuality to quality,
                Feature.WardrobeGridOpacity to opacity
            )
    }

    /**
     * The ids here are exactly 4..7 and 101..108, the same ranges validate checks for
     * WardrobeGridQuality.
     */
    val wardrobeQualities = listOf(
        WardrobeQuality(4, "品质 4 · 蓝色"),
        WardrobeQuality(5, "游戏品质 5"),
        WardrobeQuality(6, "游戏品质 6"),
        WardrobeQuality(7, "游戏品质 7"),
        WardrobeQuality(101, "灰"),
        WardrobeQuality(102, "绿"),
        WardrobeQuality(103, "蓝"),
        WardrobeQuality(104, "紫"),
        WardrobeQuality(105, "粉"),
        WardrobeQuality(106, "红"),
        WardrobeQuality(107, "橙"),
        WardrobeQuality(108, "金")
    )

    val wardrobeQualityIds = wardrobeQualities.map { it.id }.toSet()

    data class Boss(val id: Int, val name: String)

    // Shuffled with a fixed seed, so the order is the same on every run.
    val bosses: List<Boss> = listOf(
        Boss(10000036, "杰森（狂火·维列）"), Boss(10000017, "【铁爪】红发·奎尔"), Boss(10000018, "【黑鹰】威尔上校"),
        Boss(10000019, "【铁爪】狂鲨·列夫"), Boss(10000020, "【铁爪】幽灵·瓦西里"), Boss(10000021, "【黑鹰】V-21歼灭者"),
        Boss(10000029, "【黑鹰】摩尔根上将"), Boss(10000030, "【铁爪】烈焰·特劳斯"), Boss(10000031, "【铁爪】钢爪·安德烈"),
        Boss(10000032, "【黑鹰】V-34机械警"), Boss(10000034, "狼王·阿尔法"), Boss(10000037, "【铁爪】牛仔·杰西"),
        Boss(10000052, "镜像凶兽"), Boss(10000054, "托雷斯·怀特"), Boss(10000055, "【铁爪】雪隼·洛金"),
        Boss(10000056, "【黑鹰】哈顿中将"), Boss(10000063, "【轩辕】智造体 · 魁"),
        Boss(10000071, "【轩辕】智械阁主 · 赤炎"), Boss(10000073, "【轩辕】辎重使 · 墨守"),
        Boss(10000074, "【轩辕】影卫 · 银星"), Boss(10000076, "【轩辕】巡卫长 · 玄铁"),
        Boss(10000095, "【铁爪】掌控者·弗拉迪"), Boss(10000108, "灾兽·罗尔"),
        Boss(10000126, "【黑鹰】雷鲸上校"), Boss(10000127, "【铁爪】巨锤· 萨莉"),
        Boss(10000128, "【黑鹰】克莱恩少将"), Boss(10000144, "【黑鹰】卡德尔少将"),
        Boss(10000145, "【黑鹰】暗枭少校"), Boss(10000154, "【轩辕】少主·云舟"),
        Boss(10000157, "【轩辕】亲卫·十杀"), Boss(10000160, "【轩辕】火硝署·石烈"),
        Boss(10000185, "【黑鹰】V-62 强袭战蛛"), Boss(10000199, "审判者·瓦伦"),
        Boss(10000200, "雾魇·凯恩"), Boss(10000213, "沼泽巨鲶"),
        Boss(10000227, "浩劫渊兽"), Boss(10000231, "魔弓·黛安"),
        Boss(10000232, "【黑鹰】摩尔根·极寒装甲"), Boss(10000233, "红发·豚尔")
    ).shuffled(Random(20052))

    val bossIds = bosses.map { it.id }.toSet()

    /**
     * Any other type, including null, Double or String, gives null, which every numeric branch of
     * validate rejects.
     */
    fun integer(value: Any?): Long? =
        when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

    fun validate(feature: Feature, value: Any?): Any =
        when (feature) {
            Feature.WideAngleDistance -> {
                val v = integer(value)
                // Accepts 300 to 2000 in steps of 50: 350 passes, while 375 fails because (375 -
                // 300) % 50 is 25.
                if (v == null || v !in 300L..2000L || (v - 300) % 50 != 0L) {
                    throw IllegalArgumentException("广角距离回执无效")
                }
                v.toInt()
            }
            Feature.BossModel -> {
                val v = integer(value)
                // The range check runs before toInt, so a Long outside Int cannot wrap around into
                // a listed boss id.
                if (v == null || v !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() || v.toInt() !in bossIds) {
                    throw IllegalArgumentException("Boss 模型回执无效")
                }
                v.toInt()
            }
            Feature.WardrobeGridColor -> {
                val v = integer(value)
                // Only a 24-bit value fits, so a colour with alpha bits set is rejected.
                if (v == null || v !in 0L..0xFFFFFFL) {
                    throw IllegalArgumentException("仓库列表底色色值无效")
                }
                v.toInt()
            }
            Feature.WardrobeGridQuality -> {
                val v = integer(value)
                val valid = v == -1L || v in 4L..7L || v in 101L..108L
                // -1 skips the membership test; any other value must be in range and also appear
                // in wardrobeQualityIds.
                if (v == null || !valid || (v != -1L && v.toInt() !in wardrobeQualityIds)) {
                    throw IllegalArgumentException("仓库品质底色无效")
                }
                v.toInt()
            }
            Feature.WardrobeGridOpacity -> {
                val v = integer(value)
                if (v == null || v !in 0L..100L) {
                    throw IllegalArgumentException("仓库底色透明度无效")
                }
                v.toInt()
            }
            else -> {
                // Switches pass through unchanged, but Int 0 or 1 is not accepted as a Boolean.
                if (value !is Boolean) {
                    throw IllegalArgumentException("${feature.title}开关回执无效")
                }
                value
            }
        }

    data class Snapshot(
        val revision: Long,
        val values: LinkedHashMap<Feature, Any>,
        val supported: Set<Feature>,
        val reasons: Map<Feature, String>,
        val message: String?
    ) {
        /**
         * An empty patch always matches; a feature missing from values makes getValue throw rather
         * than return false.
         */
        fun matches(patch: LinkedHashMap<Feature, Any>): Boolean =
            patch.all { (feature, value) -> values.getValue(feature) == value }

        /**
         * Throws ClassCastException if the stored value is not an Int, such as for a switch.
         */
        fun number(feature: Feature): Int = values.getValue(feature) as Int
    }

    class Session {
        /**
         * A null expectedRevision puts no lower bound on the revisions confirm accepts.
         */
        data class Request(val token: Long, val patch: LinkedHashMap<Feature, Any>, val expectedRevision: Long?)

        var token: Long = 0
        var closed: Boolean = false
        var current: Request? = null
        var confirmed: Snapshot? = null
        var valid: Boolean = false

        /**
         * Editing needs an open session, no request in flight, and a snapshot that confirm has
         * accepted.
         */
        val canEdit: Boolean get() = !closed && current == null && valid
        fun isCurrent(request: Request): Boolean = !closed && current == request

        /**
         * Returns false without changing state for a stale request or a closed session; on a
         * rollback or mismatch it throws and leaves current set, so canEdit stays false.
         */
        fun confirm(request: Request, snapshot: Snapshot, readback: Snapshot?): Boolean {
            if (!isCurrent(request)) return false
            val expected = request.expectedRevision
            if (expected != null && snapshot.revision < expected) {
                throw IllegalArgumentException("设置版本已回退，请重新连接")
            }
            val patch = request.patch
            // Example: with expected 5, readback revision 6 and snapshot revision 7 pass, but
            // snapshot 5 fails because it is older than the readback 6.
            if (patch.isNotEmpty() &&
                (readback == null ||
                    !readback.matches(patch) ||
                    !snapshot.matches(patch) ||
                    readback.revision < (expected ?: 0L) ||
                    snapshot.revision < readback.revision)
            ) {
                throw IllegalArgumentException("设置回读不一致，请刷新核对")
            }
            // Only after every check passes are the snapshot stored, valid set and the pending
            // request cleared.
            confirmed = snapshot
            valid = true
            current = null
            return true
        }

        fun canAdjustDistance(): Boolean {
            val snapshot = confirmed ?: return false
            if (closed || !valid || Feature.WideAngleEnabled !in snapshot.supported || Feature.WideAngleDistance !in snapshot.supported) {
                return false
            }
            val pending = current ?: return true
            // A pending request that touches only the two wide-angle keys still allows distance
            // changes; any other key blocks them.
            return pending.patch.keys.all { it == Feature.WideAngleEnabled || it == Feature.WideAngleDistance }
        }
    }
}
