/*
 * Reapplies the recents preference and reruns home-visible work only while foregrounded and alive.
 */
package com.github.kr328.clash

internal fun MainActivity.refreshHomeIfForeground() {
    if (foreground && !isFinishing && !isDestroyed) {
        applyRecentsPreference()
        onHomeVisible()
    }
}
