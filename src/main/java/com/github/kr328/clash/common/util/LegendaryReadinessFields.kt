/*
 * Builds a filtered copy of a readiness report in one stateless call, keeping only the keys the
 * caller lists under the type the caller expects for each.
 */
package com.github.kr328.clash.common.util

import org.json.JSONObject

/** Copies only the listed keys of a readiness report, each kept only with its own JSON type. */
object LegendaryReadinessFields {
    fun copy(
        value: JSONObject?,
        booleans: List<String>,
        strings: List<String>,
        numbers: List<String>,
        arrays: List<String>,
        objects: List<String>,
    ): JSONObject {
        val result = JSONObject()
        // A null report gives an empty object, not an error.
        if (value == null) return result
        // A value that is absent, JSON null or of another type is dropped, not converted; a number
        // under a key listed in booleans is left out.
        booleans.forEach { key -> (value.opt(key) as? Boolean)?.let { result.put(key, it) } }
        strings.forEach { key -> (value.opt(key) as? String)?.let { result.put(key, it) } }
        numbers.forEach { key -> (value.opt(key) as? Number)?.let { result.put(key, it) } }
        arrays.forEach { key -> value.optJSONArray(key)?.let { result.put(key, it) } }
        objects.forEach { key -> value.optJSONObject(key)?.let { result.put(key, it) } }
        return result
    }
}
