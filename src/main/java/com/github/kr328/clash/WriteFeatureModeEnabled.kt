package com.github.kr328.clash

import com.github.kr328.clash.servers.FeatureModeStore

internal suspend fun writeFeatureModeEnabled(activity: MainActivity, selected: Boolean) {
    // Unlike the read in readFeatureModeEnabled, this runs on the caller's dispatcher.
    FeatureModeStore.setEnabled(activity, selected)
}
