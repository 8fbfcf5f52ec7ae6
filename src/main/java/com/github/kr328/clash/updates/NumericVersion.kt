/*
 * Parses dotted all-digit version strings and orders them segment by segment as strings, without
 * integer conversion, so very long segments compare correctly.
 */
package com.github.kr328.clash.updates

class NumericVersion private constructor(
    private val parts: List<String>,
) : Comparable<NumericVersion> {
    companion object {
        fun parse(raw: String): NumericVersion? {
            // E.g. "1..2", "v1" and "1.2-rc" are rejected.
            if (raw.length > 128 || !raw.matches(Regex("[0-9]+(?:\\.[0-9]+)*"))) return null

            // "007" becomes "7" and "00" becomes "0".
            return NumericVersion(
                raw.split('.').map { part -> part.trimStart('0').ifEmpty { "0" } },
            )
        }

        fun parseInstalled(raw: String): NumericVersion? {
            // Repeated trailing suffixes in any case are removed, so "2.1.Debug.meta" parses as
            // 2.1.
            return parse(Regex("(?:\\.(?:debug|alpha|meta))+$", RegexOption.IGNORE_CASE).replace(raw.trim(), ""))
        }
    }

    override fun toString(): String = parts.joinToString(".")

    override fun compareTo(other: NumericVersion): Int {
        for (index in 0 until maxOf(parts.size, other.parts.size)) {
            val left = parts.getOrElse(index) { "0" }
            val right = other.parts.getOrElse(index) { "0" }
            // With leading zeros stripped, more digits means larger; missing parts count as "0",
            // so 1.0 equals 1.
            val lengthComparison = left.length.compareTo(right.length)
            val comparison = if (lengthComparison != 0) lengthComparison else left.compareTo(right)
            if (comparison != 0) return comparison
        }
        return 0
    }
}
