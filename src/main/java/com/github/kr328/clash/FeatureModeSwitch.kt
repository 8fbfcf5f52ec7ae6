package com.github.kr328.clash

import android.content.Context
import com.github.kr328.clash.servers.FeatureModeStore

/** Applies a new usage mode to the engine (when it runs; a stopped engine takes it at start). */
class FeatureModeSwitch(private val context: Context, private val currentEnabled: Boolean) {
    suspend fun switchTo(targetEnabled: Boolean) {
        if (targetEnabled == currentEnabled) return
        FeatureModeStore.send(targetEnabled)
    }
}
