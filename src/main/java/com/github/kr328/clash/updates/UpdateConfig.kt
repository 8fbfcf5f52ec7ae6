/*
 * Parses an update announcement of bracketed fields, key[value]key, and compares its version with
 * the installed one. parse rejects the text unless the 更新 field reads 开, the version parses
 * through NumericVersion and the address is an http or https URL with a host and no user info.
 * Missing notes fall back to a default text.
 */
package com.github.kr328.clash.updates

import java.net.URI
import java.util.Locale
import java.util.regex.Pattern
import kotlin.text.RegexOption

internal data class UpdateConfig(
    val version: String,
    val notes: String,
    val address: String,
) {
    fun isNewerThan(currentVersion: String): Boolean {
        val latest = NumericVersion.parse(version) ?: return false
        val current = NumericVersion.parseInstalled(currentVersion) ?: return false
        // True only when both versions parse and the announced one compares greater.
        return latest > current
    }

    companion object {
        const val MAX_CONFIG_BYTES = 64 * 1024

        fun parse(text: String): UpdateConfig? {
            // The limit is checked against the character count of the text.
            if (text.length > MAX_CONFIG_BYTES) return null
            if (parseField(text, "更新") != "开") return null
            // A trailing 开 or 关 is stripped first, so 版本号[1.2.3开]版本号 yields 1.2.3. The stored
            // version is the parsed value's toString.
            val version = parseField(text, "版本号")
                ?.removeSuffix("开")
                ?.removeSuffix("关")
                ?.trim()
                ?.let { NumericVersion.parse(it) }
                ?: return null
            val url = parseField(text, "更新地址")?.takeIf {
                it.length <= MAX_URL_LENGTH && it.none { char -> char.isWhitespace() || char.isISOControl() }
            }?.let(::parseHttpUrl)
                ?: return null

            return UpdateConfig(
                version = version.toString(),
                notes = parseField(text, "更新内容", "内容更新") ?: parseField(text, "更新内容") ?: "暂无更新说明",
                address = url,
            )
        }

        private fun parseField(text: String, key: String, reverseKey: String = key): String? {
            // The lazy group stops at the first ] followed by reverseKey, and DOT_MATCHES_ALL lets
            // a value span lines.
            val marker = Pattern.quote(key) + "\\[(.*?)\\]" + Pattern.quote(reverseKey)
            return Regex(marker, RegexOption.DOT_MATCHES_ALL)
                .find(text)
                ?.groupValues
                ?.get(1)
                ?.trim()
        }

        private fun parseHttpUrl(value: String): String? {
            if (value.length > MAX_URL_LENGTH) return null
            val uri = try {
                URI(value)
            } catch (e: Exception) {
                return null
            }
            if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) return null
            if (uri.getHost().isNullOrEmpty() || uri.userInfo != null) return null
            // toASCIIString percent-encodes any non-ASCII characters.
            return uri.toASCIIString()
        }

        private const val MAX_URL_LENGTH = 4096
    }
}
