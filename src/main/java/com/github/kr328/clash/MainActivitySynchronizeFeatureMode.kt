/*
 * Hands feature-mode synchronisation to FeatureModeStore, passing this activity.
 */
package com.github.kr328.clash

import com.github.kr328.clash.servers.FeatureModeStore

internal suspend fun MainActivity.synchronizeFeatureMode() {
    FeatureModeStore.synchronize(this)
}
