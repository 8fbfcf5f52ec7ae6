/*
 * Turns a byte array into an org.json JSONObject only after a strict check, and reads typed fields
 * without coercion. decodeStrictJsonObject bounds the byte length, decodes UTF-8 with errors
 * reported, runs a recursive-descent validator over the text, and only then passes that text to
 * JSONObject. The validator's nested functions share one cursor, index; each consumes its own
 * construct and leaves index just past it.
 */
@file:JvmName("StrictBoundedJson")

package com.github.kr328.clash.common.util

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

import kotlin.text.Charsets

import org.json.JSONObject

/** 只接受 JSON 布尔值，不做类型转换。 */
internal fun JSONObject.exactBoolean(key: String): Boolean {
    // A string such as "true" is not a Boolean and fails the require below.
    val value = get(key)
    require(value is Boolean)
    return value
}

/** 只接受落在 Int 范围内的 JSON 整数。 */
internal fun JSONObject.exactInt(key: String): Int {
    val value = get(key)
    // A non-integral number such as 1.5 fails here; a Long such as 3000000000 passes this test but
    // fails the range check.
    require(value is Int || value is Long)
    val number = (value as Number).toLong()
    require(number >= Int.MIN_VALUE && number <= Int.MAX_VALUE)
    return number.toInt()
}

/** 严格解码 UTF-8 JSON 对象：拒绝非法字节、非对象的根值以及尾部多余数据。 */
fun ByteArray.decodeStrictJsonObject(maxLength: Int): JSONObject {
    // Length is counted in bytes: with maxLength 1024, both an empty array and a 1025-byte array
    // fail.
    require(size in 1..maxLength) { "JSON 长度异常" }
    // REPORT makes decode throw a CharacterCodingException on malformed bytes instead of inserting
    // replacement characters.
    val text = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(this))
        .toString()
    // 递归下降校验 JSON 语法，index 为当前读取位置
    val state = object {
        var index = 0
        fun fail(): Nothing = throw IllegalArgumentException("非法 JSON")
        fun skip() { while (index < text.length && text[index].isWhitespace()) index++ }
        fun string() {
            if (text.getOrNull(index) != '"') fail()
            index++
            while (true) {
                // An unterminated string, or a raw control character such as a literal newline,
                // fails.
                if (index >= text.length || text[index].code < 32) fail()
                when (text[index]) {
                    '\\' -> {
                        index++
                        when (text.getOrNull(index)) {
                            '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> index++
                            'u' -> {
                                index++
                                repeat(4) { if (index >= text.length || text[index++] !in '0'..'9' && text[index - 1] !in 'a'..'f' && text[index - 1] !in 'A'..'F') fail() }
                            }
                            else -> fail()
                        }
                    }
                    '"' -> { index++; return }
                    else -> index++
                }
            }
        }
        fun number() {
            val start = index
            // Only one leading zero is consumed, so in "01" the '1' remains and the caller fails
            // on it as a missing separator.
            if (text.getOrNull(index) == '-') index++
            when (text.getOrNull(index)) {
                '0' -> index++
                in '1'..'9' -> { index++; while (text.getOrNull(index)?.isDigit() == true) index++ }
                else -> fail()
            }
            if (text.getOrNull(index) == '.') {
                index++
                if (text.getOrNull(index)?.isDigit() != true) fail()
                while (text.getOrNull(index)?.isDigit() == true) index++
            }
            if (text.getOrNull(index) == 'e' || text.getOrNull(index) == 'E') {
                index++
                if (text.getOrNull(index) == '+' || text.getOrNull(index) == '-') index++
                if (text.getOrNull(index)?.isDigit() != true) fail()
                while (text.getOrNull(index)?.isDigit() == true) index++
            }
            if (index == start || (text[start] == '-' && index == start + 1)) fail()
        }
        fun value(depth: Int) {
            // Containers pass depth + 1 to their members, so a value inside 257 or more containers
            // fails, which bounds the recursion.
            if (depth > 256) fail()
            skip()
            // Literals need their full spelling; extra letters, as in "trueX", are left for the
            // caller's separator check to reject.
            when (val current = text.getOrNull(index)) {
                '{' -> objectValue(depth)
                '[' -> arrayValue(depth)
                '"' -> string()
                't' -> if (text.startsWith("true", index)) index += 4 else fail()
                'f' -> if (text.startsWith("false", index)) index += 5 else fail()
                'n' -> if (text.startsWith("null", index)) index += 4 else fail()
                else -> if (current == '-' || current?.isDigit() == true) number() else fail()
            }
            skip()
        }
        fun objectValue(depth: Int) {
            index++
            skip()
            if (text.getOrNull(index) == '}') { index++; return }
            while (true) {
                skip(); string(); skip()
                if (text.getOrNull(index) != ':') fail(); index++
                value(depth + 1); skip()
                // Only ',' or '}' may follow a member; in {"a":1,} the comma sends control to
                // string(), which meets '}' and fails.
                when (text.getOrNull(index++)) { ',' -> continue; '}' -> return; else -> fail() }
            }
        }
        fun arrayValue(depth: Int) {
            index++
            skip()
            if (text.getOrNull(index) == ']') { index++; return }
            while (true) {
                value(depth + 1); skip()
                when (text.getOrNull(index++)) { ',' -> continue; ']' -> return; else -> fail() }
            }
        }
    }
    state.skip()
    // After leading whitespace the root must be '{', so arrays, scalars and blank text fail.
    require(state.index < text.length && text[state.index] == '{')
    state.value(0)
    state.skip()
    // Trailing content after the root, as in "{} {}", is rejected.
    if (state.index != text.length) throw IllegalArgumentException("JSON 尾部多余数据")
    return JSONObject(text)
}
