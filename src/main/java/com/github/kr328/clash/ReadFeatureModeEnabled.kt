/*
 * Reads FeatureModeStore's enabled flag on the IO dispatcher so the calling coroutine's thread
 * isn't blocked.
 */
package com.github.kr328.clash

import com.github.kr328.clash.servers.FeatureModeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readFeatureModeEnabled(activity: MainActivity): Boolean {
    return withContext(Dispatchers.IO) {
        FeatureModeStore.enabled(activity)
    }
}
