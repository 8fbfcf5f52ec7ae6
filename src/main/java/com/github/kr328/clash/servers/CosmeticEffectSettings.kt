/*
 * Validates an engine's cosmetic-effect reply into a revisioned snapshot and tracks one pending
 * effect request per Session. decode requires the delivered and known flags to be true, a
 * non-negative Int or Long revision, and a switch map whose keys are exactly the managed effect
 * keys with Boolean values. Session.confirm accepts a reply only for the current busy token, then
 * stores it, clears busy and marks the settings available.
 */
package com.github.kr328.clash.servers

object CosmeticEffectSettings {
    data class Snapshot(val revision: Long, val values: LinkedHashMap<CosmeticEffectChoice, Boolean>)

    fun decode(
        managedEffects: Array<CosmeticEffectChoice>,
        delivered: Any?,
        engineSettingsKnown: Any?,
        revisionValue: Any?,
        switches: Map<String, Any?>?,
    ): Snapshot {
        if (delivered != true || engineSettingsKnown != true) throw IllegalArgumentException("当前引擎尚未确认特效设置")
        val revision = when (revisionValue) {
            is Int -> revisionValue.toLong()
            is Long -> revisionValue
            else -> throw IllegalArgumentException("特效设置版本无效")
        }
        if (revision < 0) throw IllegalArgumentException("特效设置版本无效")
        val expectedKeys = managedEffects.map { it.key }.toSet()
        /**
         * Extra keys and missing keys both fail, since the two key sets must be equal.
         */
        if (switches == null || switches.keys != expectedKeys) {
            throw IllegalArgumentException("当前引擎尚未支持这组特效开关")
        }
        /**
         * Insertion order follows managedEffects, so iteration matches the caller's effect order.
         */
        val values = LinkedHashMap<CosmeticEffectChoice, Boolean>(managedEffects.size.coerceAtLeast(16))
        managedEffects.forEach { effect ->
            values[effect] = switches[effect.key] as? Boolean
                ?: throw IllegalArgumentException("特效开关状态不是布尔值")
        }
        return Snapshot(revision, values)
    }

    class Session {
        data class Request(val token: Long, val effect: CosmeticEffectChoice?, val enabled: Boolean?)

        var active = false
        var busy = false
        var available = false
        var token = 0L
        var confirmed: Snapshot? = null

        /**
         * A reply carrying an older token, or arriving after the session went idle or inactive, is
         * ignored.
         */
        fun isCurrent(request: Request): Boolean = active && busy && request.token == token

        /**
         * Revisions may not go backward from the confirmed snapshot, which counts as 0 when none
         * exists. For a targeted toggle, authority and next must both show the requested state,
         * and next must not precede authority. Example: with confirmed revision 5, an authority at
         * 6 and a next at 7 both showing enabled=true for a request with enabled=true, the reply
         * is stored; a next at revision 4 throws. A request without an effect needs only the
         * revision check.
         */
        fun confirm(request: Request, next: Snapshot, authority: Snapshot?): Boolean {
            if (!isCurrent(request)) return false
            val previous = confirmed
            val previousRevision = previous?.revision ?: 0L
            if (next.revision < previousRevision) throw IllegalArgumentException("特效状态回执已过期，请刷新")
            val targetEffect = request.effect
            if (targetEffect != null) {
                if (authority == null ||
                    authority.revision < previousRevision ||
                    authority.values.getValue(targetEffect) != request.enabled ||
                    next.revision < authority.revision ||
                    next.values.getValue(targetEffect) != request.enabled
                ) {
                    throw IllegalArgumentException("特效开关未确认，请刷新")
                }
            }
            confirmed = next
            busy = false
            available = true
            return true
        }
    }
}
