@file:JvmName("CatalogRows")

package com.github.kr328.clash.common.util

import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/** The rows of a column catalog (`{"columns":[...],"items":[[...],...]}`) whose columns are [columns]. */
fun JSONObject.rows(columns: List<*>): List<JSONArray> {
    val declared = getJSONArray("columns")
    require(List(declared.length(), declared::getString) == columns) { "Unexpected catalog columns" }
    val items = getJSONArray("items")
    return List(items.length()) { index ->
        items.getJSONArray(index).also { require(it.length() == columns.size) { "Malformed catalog row $index" } }
    }.toCollection(ArrayList())
}

/** A JSON integer in 1..Int.MAX_VALUE. */
fun positiveInt(value: Any?): Int {
    require((value is Int || value is Long) && (value as Number).toLong() in 1..Int.MAX_VALUE) { "Not a positive id: $value" }
    return (value as Number).toInt()
}

/** A key that is the canonical text of a positive id. */
fun positiveKey(key: String): Int {
    val value = key.toIntOrNull()
    require(value != null && value > 0 && value.toString() == key) { "Not a positive id key: $key" }
    return value
}

fun integers(array: JSONArray): List<Int> = List(array.length()) { positiveInt(array.get(it)) }

/** The bytes of a packaged file; the stream is closed. */
fun InputStream.packedBytes(): ByteArray = use { it.readBytes() }
