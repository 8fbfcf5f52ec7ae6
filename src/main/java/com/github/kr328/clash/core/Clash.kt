/*
 * Holds a shared kotlinx Json instance that ignores unknown keys when decoding.
 */
package com.github.kr328.clash.core

import kotlinx.serialization.json.Json

object Clash {
    val ConfigurationOverrideJson: Json = Json { ignoreUnknownKeys = true }
}
