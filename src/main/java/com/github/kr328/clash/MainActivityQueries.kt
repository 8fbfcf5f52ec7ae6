package com.github.kr328.clash

import com.github.kr328.clash.servers.ServerRepository

/**
 * Each call builds a new repository bound to this activity.
 */
internal fun MainActivity.createServerRepository(): ServerRepository = ServerRepository(this)

// Falls back to a fixed version when the package reports none.
internal fun MainActivity.resolveVersionName(): String =
    packageManager.getPackageInfo(packageName, 0).versionName ?: "1.8"

// True when the home screen is in front and nothing else covers it.
internal fun MainActivity.isHomeIdle(): Boolean {
    if (foreground && startupIntro == null) {
        // A local copy lets the null check smart-cast the mutable property.
        val design = design
        if (design != null && !design.isSettingsOpen && !notificationPending) {
            return true
        }
    }
    return false
}
